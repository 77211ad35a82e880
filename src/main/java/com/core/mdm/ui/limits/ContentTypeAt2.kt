package com.core.mdm.ui.limits

/** Looks up the content type of the item at an index. */
class ContentTypeAt2<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws before contentType is ever called.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
