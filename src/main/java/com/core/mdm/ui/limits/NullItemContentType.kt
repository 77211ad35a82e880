package com.core.mdm.ui.limits

/** Default content type for every item: none. */
object NullItemContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so all share one type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
