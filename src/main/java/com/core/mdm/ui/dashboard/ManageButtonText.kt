/*
 * Shows a compact "Manage" label at 13 sp, semibold. No color is set, so it takes the surrounding
 * content color.
 */
package com.core.mdm.ui.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val ManageButtonText: @Composable RowScope.() -> Unit = {
    Text("Manage", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}
