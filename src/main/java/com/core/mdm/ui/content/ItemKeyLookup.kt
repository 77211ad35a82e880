package com.core.mdm.ui.content

/**
 * Maps an index to the key of the item at that index, as used by
 * [LazyListScope.items].
 */
internal fun <T> ItemKeyLookup(
    items: List<T>,
    key: (T) -> Any
): (Int) -> Any {
    // The index must fall within items; otherwise the list access throws.
    return { it -> key(items[it]) }
}
