/*
 * Wraps a DashboardViewModel as a one-argument function that passes a Boolean to
 * setSafeBootBlocked, and records that setter's name and JVM signature for reflection.
 */
package com.core.mdm.ui.policies

import com.core.mdm.ui.dashboard.DashboardViewModel

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SafeBootBlockedRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, DashboardViewModel::class.java, "setSafeBootBlocked", "setSafeBootBlocked(Z)V", 0),
    Function1<Boolean, Any?> {
    /**
     * The receiver must be a DashboardViewModel, or this cast throws ClassCastException.
     */
    override fun invoke(blocked: Boolean) {
        (this.receiver as DashboardViewModel).setSafeBootBlocked(blocked)
    }
}
