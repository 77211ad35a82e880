package com.core.mdm.ui.limits

/** Looks up the key of the item at an index. */
class ItemKeyAt2<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index is outside the items list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
