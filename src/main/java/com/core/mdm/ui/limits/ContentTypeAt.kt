package com.core.mdm.ui.limits

/** Looks up the content type of the item at an index. */
class ContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The index must be in 0 until items.size; null types are passed through.
     * An out-of-range index throws before contentType is ever called.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
