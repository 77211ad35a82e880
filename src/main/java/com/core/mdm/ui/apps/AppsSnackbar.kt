/*
 * Wraps the Material3 Snackbar in a class with a composable invoke operator, so a host can call an
 * instance like a function using the palette it was built with.
 */
package com.core.mdm.ui.apps

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.core.mdm.ui.theme.AppColors

/**
 * Draws one snackbar with 12 dp padding, the panel colour as background and primary text colour
 * for its content.
 */
internal class AppsSnackbar(
    var colors: AppColors
) {
    @Composable
    operator fun invoke(
        data: SnackbarData
    ) {
        // colors is read only when invoke runs, so a new palette takes effect at the next
        // recomposition.
        Snackbar(snackbarData = data,
            modifier = Modifier.padding(12.dp),
            containerColor = colors.panel,
            contentColor = colors.textPrimary)
    }
}
