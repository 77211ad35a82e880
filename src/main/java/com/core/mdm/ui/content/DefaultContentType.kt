/*
 * Gives a content-type function that returns null for every item.
 */
package com.core.mdm.ui.content

internal fun DefaultContentType(): (Any?) -> Nothing? {
    return { null }
}
