package com.core.mdm.ui.filter

import android.content.Intent

/**
 * What the Content Filter screen shows. [vpnConsent] is the system's VPN consent dialog while the
 * filter waits for it; [snackbar] is a one-off message, cleared once shown.
 */
data class FilterUiState(
    val isFilterEnabled: Boolean = false,
    val isDummyBrowserEnabled: Boolean = false,
    val useDefaultBlocklist: Boolean = true,
    val blockedDomains: List<String> = emptyList(),
    val allowedDomains: List<String> = emptyList(),
    val upstreamDns: String = "",
    val blocklistUrl: String = "",
    val importedCount: Int = 0,
    val isFetching: Boolean = false,
    val vpnConsent: Intent? = null,
    val snackbar: String? = null,
)
