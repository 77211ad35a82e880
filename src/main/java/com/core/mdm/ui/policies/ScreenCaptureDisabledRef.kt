/*
 * Wraps a DashboardViewModel as a one-argument function that passes a Boolean to
 * setScreenCaptureDisabled, whose descriptor (Z)V means it takes a boolean and returns void.
 */
package com.core.mdm.ui.policies

import com.core.mdm.ui.dashboard.DashboardViewModel

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ScreenCaptureDisabledRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, DashboardViewModel::class.java, "setScreenCaptureDisabled", "setScreenCaptureDisabled(Z)V", 0),
    Function1<Boolean, Any?> {
    /**
     * The receiver must be a DashboardViewModel, or this cast throws ClassCastException.
     */
    override fun invoke(disabled: Boolean) {
        (this.receiver as DashboardViewModel).setScreenCaptureDisabled(disabled)
    }
}
