/*
 * Supplies three app-bar icon buttons: search and sign-out just invoke the caller's callbacks,
 * while refresh calls the view model directly. Refresh reads isRefreshing from the passed State,
 * so these buttons recompose whenever that flag changes.
 */
package com.core.mdm.ui.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.core.mdm.ui.theme.LocalAppColors

@Composable
internal fun RowScope.TopAppBarActions(
    onNavigateToSearch: () -> Unit,
    onSignOut: () -> Unit,
    viewModel: DashboardViewModel,
    state: State<DashboardUiState>,
) {
    IconButton(onClick = onNavigateToSearch) {
        Icon(
            imageVector        = Icons.Default.Search,
            contentDescription = "Search",
            tint               = LocalAppColors.current.textSoft,
        )
    }
    IconButton(onClick = onSignOut) {
        Icon(
            imageVector        = Icons.Default.Logout,
            contentDescription = "Sign out",
            tint               = LocalAppColors.current.textSoft,
        )
    }
    // While a refresh is running the button is disabled, so a second refresh call cannot start
    // from here, and the color handed to RefreshIcon drops to 55% alpha cyan.
    IconButton(
        onClick = { viewModel.refresh() },
        enabled = !state.value.isRefreshing,
    ) {
        RefreshIcon(
            state.value.isRefreshing,
            if (state.value.isRefreshing) LocalAppColors.current.cyan.copy(alpha = 0.55f) else LocalAppColors.current.cyan,
        )
    }
}
