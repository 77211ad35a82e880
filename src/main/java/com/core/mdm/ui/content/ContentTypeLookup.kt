/*
 * Turns contentType into a lookup by list index; an index outside items throws.
 */
package com.core.mdm.ui.content

internal fun <T> ContentTypeLookup(
    items: List<T>,
    contentType: (T) -> Any?
): (Int) -> Any? {
    return { contentType(items[it]) }
}
