/*
 * Row-scoped content for a button or row, showing the semibold "Browse all apps" label.
 */
package com.core.mdm.ui.apps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val browseAllAppsText: @Composable RowScope.() -> Unit = {
  Text("Browse all apps", fontWeight = FontWeight.SemiBold)
}
