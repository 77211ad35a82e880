package com.core.mdm.ui.limits

/** Looks up the key of the item at an index. */
class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * The index must be in 0 until items.size, or the lookup throws.
     * Throws IndexOutOfBoundsException when index is outside the items list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
