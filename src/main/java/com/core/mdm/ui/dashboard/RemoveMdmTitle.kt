/*
 * Shows title text asking whether to remove MDM, in the theme's red.
 */
package com.core.mdm.ui.dashboard

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.core.mdm.ui.theme.LocalAppColors

internal val RemoveMdmTitle: @Composable () -> Unit = {
    Text("Remove MDM?", color = LocalAppColors.current.red)
}
