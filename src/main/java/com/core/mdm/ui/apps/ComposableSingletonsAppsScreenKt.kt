/*
 * Gathers the apps screen's fixed composable lambdas under one object; each field just points to a
 * top-level lambda from this package.
 */
package com.core.mdm.ui.apps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object ComposableSingletonsAppsScreenKt {
  internal val showSystemApps: @Composable () -> Unit = showSystemAppsText

  internal val check: @Composable () -> Unit = checkIcon

  internal val restoreAll: @Composable RowScope.() -> Unit = restoreAllText

  internal val turnOff: @Composable RowScope.() -> Unit = turnOffText

  internal val browseAllApps: @Composable RowScope.() -> Unit = browseAllAppsText
}
