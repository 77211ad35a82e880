/*
 * Joins a SnackbarHostState to the themed AppsSnackbar: the host decides which message is showing,
 * and this class renders it.
 */
package com.core.mdm.ui.apps

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import com.core.mdm.ui.theme.AppColors

/** SnackbarHost whose snackbars use the app's colours. */
internal class AppsSnackbarHost(
    var snackbarHostState: SnackbarHostState,
    var colors: AppColors
) {
    /**
     * Messages appear only if showSnackbar is called on this same state object.
     */
    @Composable
    operator fun invoke() {
        // The host state decides which snackbar is showing, and each one is drawn with the colours
        // read here.
        SnackbarHost(hostState = snackbarHostState,
            snackbar = { data ->
                AppsSnackbar(colors = colors).invoke(
                    data = data
                )
            })
    }
}
