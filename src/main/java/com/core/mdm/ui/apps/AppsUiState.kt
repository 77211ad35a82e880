/*
 * Holds the apps screen state and derives the displayed list: getVisibleApps picks a base list by
 * tab, then filters it by search text.
 */
package com.core.mdm.ui.apps

import com.core.mdm.policy.AppStatus
import java.util.Locale

data class AppsUiState(
    val isLoading: Boolean = false,
    val apps: List<AppStatus> = emptyList(),
    val tab: AppsTab = AppsTab.MANAGED,
    val searchQuery: String = "",
    val showSystemApps: Boolean = false,
    val rules: Map<String, BlockRule> = emptyMap(),
    val snackbarMessage: String? = null,
) {
    /**
     * Managed means hidden or suspended; system apps count here even when showSystemApps is off.
     */
    val managedApps: List<AppStatus>
        get() = apps.filter { it.isHidden || it.isSuspended }

    fun getVisibleApps(): List<AppStatus> {
        val base: List<AppStatus> = when (tab) {
            AppsTab.MANAGED -> {
                managedApps
            }

            AppsTab.ALL -> {
                // System apps only show when requested or when they are already hidden or suspended.
                apps.filter { showSystemApps || !it.isSystem || it.isHidden || it.isSuspended }
            }
        }

        if (searchQuery.isBlank()) {
            return base
        }
        // The query is trimmed and lowercased with Locale.ROOT, so " Maps " matches any label or
        // package name containing "maps", whatever its case.
        val query = searchQuery.trim().lowercase(Locale.ROOT)
        return base.filter {
            it.label.lowercase(Locale.ROOT).contains(query) ||
                it.packageName.lowercase(Locale.ROOT).contains(query)
        }
    }
}
