/*
 * Wraps onDigit as a callback that takes the digit string and is bound to this view model.
 */
package com.core.mdm.ui.pin

internal fun PinLockViewModel.onDigitCallback(): (String) -> Unit = ::onDigit
