/*
 * Row-scoped bold "Turn off" label drawn in a fixed color instead of the surrounding content
 * color.
 */
package com.core.mdm.ui.apps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal val turnOffText: @Composable RowScope.() -> Unit = {
  Text("Turn off", color = Color(0xFF231400L), fontWeight = FontWeight.Bold)
}
