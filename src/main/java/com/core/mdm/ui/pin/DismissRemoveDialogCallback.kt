/*
 * Wraps dismissRemoveDialog as a no-argument callback bound to this view model.
 */
package com.core.mdm.ui.pin

internal fun PinLockViewModel.dismissRemoveDialogCallback(): () -> Unit = ::dismissRemoveDialog
