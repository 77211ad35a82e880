/*
 * Picks the base list AppsUiState.getVisibleApps filters: managed apps or all apps.
 */
package com.core.mdm.ui.apps

enum class AppsTab {
    MANAGED,
    ALL
}
