/*
 * Shows a clear button for the search field only while the query in the UI state is not empty.
 */
package com.core.mdm.ui.apps

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.core.mdm.ui.theme.AppColors

internal class ClearSearchButton(
    var state: State<AppsUiState>,
    var viewModel: AppsViewModel,
    var colors: AppColors
) {
    @Composable
    operator fun invoke() {
        if (state.value.searchQuery.isNotEmpty()) {
            // Clicking resets the query to an empty string through the view model.
            IconButton(onClick = { viewModel.setSearchQuery("") },
                content = {
                    ClearSearchIcon(colors = colors).invoke()
                })
        }
    }
}
