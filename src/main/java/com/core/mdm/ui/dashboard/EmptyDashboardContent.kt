/*
 * Emits no UI. Usable wherever a composable slot must be filled.
 */
package com.core.mdm.ui.dashboard

import androidx.compose.runtime.Composable

internal val EmptyDashboardContent: @Composable () -> Unit = {
}
