/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.core.mdm.ui.apps

internal object NullContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(
        it: Any?
    ): Nothing? = null
}
