/*
 * Shows the filled clear icon tinted with the theme's red, labelled for screen readers as clearing
 * DNS.
 */
package com.core.mdm.ui.policies

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.core.mdm.ui.theme.AppColors

@Composable
internal fun DnsCardClearIcon(c: AppColors) {
    Icon(Icons.Filled.Clear, contentDescription = "Clear DNS", tint = c.red)
}
