/*
 * Holds the parental screen's settings and transient message as one immutable snapshot, with
 * defaults for a fresh screen.
 */
package com.core.mdm.ui.parental

/**
 * The screen starts loading, with times as "HH:mm" strings; a null snackbar means no message is
 * shown.
 */
data class ParentalUiState(
    val screenTimeEnabled: Boolean = false,
    val screenTimeStart:   String  = "07:00",
    val screenTimeEnd:     String  = "21:00",
    val emailBlocked:      Boolean = false,
    val smsBlocked:        Boolean = false,
    val isLoading:         Boolean = true,
    val snackbar:          String? = null,
)
