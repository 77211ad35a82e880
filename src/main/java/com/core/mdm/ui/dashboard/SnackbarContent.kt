/*
 * Renders a SnackbarData as a Material 3 Snackbar with 12 dp padding and the theme's panel and
 * primary text colors. Its (SnackbarData) -> Unit type fits a SnackbarHost's snackbar slot.
 */
package com.core.mdm.ui.dashboard

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.core.mdm.ui.theme.LocalAppColors

internal val SnackbarContent: @Composable (SnackbarData) -> Unit = { data ->
    Snackbar(
        data,
        modifier = Modifier.padding(12.dp),
        containerColor = LocalAppColors.current.panel,
        contentColor = LocalAppColors.current.textPrimary
    )
}
