/*
 * Invoking it sets this package's time limit to 0 through RemotePolicies, passing along the held
 * context.
 */
package com.core.mdm.ui.limits

import android.content.Context

import com.core.mdm.firebase.RemotePolicies

internal class ClearTimeLimitAction(
    private val context: Context,
    private val pkg: String,
) {
    operator fun invoke() = RemotePolicies.setTimeLimit(context, pkg, 0)
}
