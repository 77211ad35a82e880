/*
 * Wraps onBackspace as a no-argument callback bound to this view model.
 */
package com.core.mdm.ui.pin

internal fun PinLockViewModel.onBackspaceCallback(): () -> Unit = ::onBackspace
