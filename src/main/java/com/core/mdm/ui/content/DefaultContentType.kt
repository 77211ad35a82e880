package com.core.mdm.ui.content

/**
 * Gives every item a null content type, so all items count as one type.
 */
private fun DefaultContentType(): (Any?) -> Nothing? {
    return { null }
}
