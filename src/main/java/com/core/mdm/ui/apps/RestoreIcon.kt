/*
 * Builds the restore icon content, tinted with the cyan of the AppColors passed in, and with no
 * content description.
 */
package com.core.mdm.ui.apps

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SettingsBackupRestore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.core.mdm.ui.theme.AppColors

internal fun restoreIcon(c: AppColors): @Composable () -> Unit = {
  Icon(imageVector = Icons.Outlined.SettingsBackupRestore, contentDescription =
      null, tint = c.cyan)
}
