/*
 * Shows the outlined lock-reset icon tinted cyan; the null content description leaves it without a
 * spoken label for accessibility services.
 */
package com.core.mdm.ui.login

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LockReset
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.core.mdm.ui.theme.AppColors

@Composable
internal fun ResetIconContent(colors: AppColors) {
    Icon(Icons.Outlined.LockReset, null, tint = colors.cyan)
}
