/*
 * Shows a warning that all data will be permanently erased, in the theme's secondary text color.
 */
package com.core.mdm.ui.dashboard

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.core.mdm.ui.theme.LocalAppColors

internal val FactoryResetMessage: @Composable () -> Unit = {
    Text("ALL data will be permanently erased. This action cannot be undone.", color = LocalAppColors.current.textSecondary)
}
