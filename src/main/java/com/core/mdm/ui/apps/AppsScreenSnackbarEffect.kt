package com.core.mdm.ui.apps

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State

// Shows the one-shot [AppsUiState.snackbarMessage] as a snackbar, then
// clears it so it is only displayed once.
suspend fun showSnackbarMessage(
    state: State<AppsUiState>,
    snackbarHostState: SnackbarHostState,
    viewModel: AppsViewModel,
) {
    // showSnackbar suspends until the snackbar is dismissed, so the message is cleared only after
    // it has been shown.
    val message = state.value.snackbarMessage
    if (message != null) {
        snackbarHostState.showSnackbar(message)
        viewModel.clearSnackbar()
    }
}
