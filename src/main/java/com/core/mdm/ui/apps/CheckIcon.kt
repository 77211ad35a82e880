/*
 * Small check-mark icon content sized to 16 dp, with a null contentDescription, so it gives no
 * spoken description of its own.
 */
package com.core.mdm.ui.apps

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val checkIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Filled.Check, contentDescription = null, modifier =
      Modifier.size(16.dp))
}
