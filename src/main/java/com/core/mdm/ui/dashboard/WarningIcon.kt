/*
 * Draws the filled warning icon in the theme's red. Its null content description leaves it
 * decorative to accessibility services.
 */
package com.core.mdm.ui.dashboard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.core.mdm.ui.theme.LocalAppColors

internal val WarningIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Warning, null, tint = LocalAppColors.current.red)
}
