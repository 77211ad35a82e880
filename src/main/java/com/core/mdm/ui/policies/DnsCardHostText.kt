/*
 * Renders a fixed host label in the theme's secondary text colour at 13 sp.
 */
package com.core.mdm.ui.policies

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.core.mdm.ui.theme.AppColors

@Composable
internal fun DnsCardHostText(c: AppColors) {
    Text("custom.dns.host", color = c.textSecondary, fontSize = 13.sp)
}
