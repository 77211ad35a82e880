/*
 * Plain "Show system apps" text in default style, not Row-scoped.
 */
package com.core.mdm.ui.apps

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val showSystemAppsText: @Composable () -> Unit = {
  Text("Show system apps")
}
