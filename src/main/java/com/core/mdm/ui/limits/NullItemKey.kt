package com.core.mdm.ui.limits

/** Default content type for every item: none. */
object NullItemKey : (Any?) -> Any? {
    /**
     * Same null result for every item, so no item has its own key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
