/*
 * Row-scoped "Restore all" label in semibold; no color is given, so it takes the surrounding
 * content color.
 */
package com.core.mdm.ui.apps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val restoreAllText: @Composable RowScope.() -> Unit = {
  Text("Restore all", fontWeight = FontWeight.SemiBold)
}
