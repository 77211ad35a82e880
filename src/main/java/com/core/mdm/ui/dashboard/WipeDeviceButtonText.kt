/*
 * Shows a bold "WIPE DEVICE" label usable as a button's RowScope content. Its color comes from the
 * enclosing content color.
 */
package com.core.mdm.ui.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val WipeDeviceButtonText: @Composable RowScope.() -> Unit = {
    Text("WIPE DEVICE", fontWeight = FontWeight.Bold)
}
