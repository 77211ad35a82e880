/*
 * Shows title text asking to confirm a factory reset, in the theme's red.
 */
package com.core.mdm.ui.dashboard

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.core.mdm.ui.theme.LocalAppColors

internal val FactoryResetTitle: @Composable () -> Unit = {
    Text("Factory Reset Device?", color = LocalAppColors.current.red)
}
