/*
 * Shows a semibold cyan "Lock" label; the RowScope receiver limits calls to inside a Row's
 * content.
 */
package com.core.mdm.ui.policies

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.core.mdm.ui.theme.AppColors

@Composable
internal fun RowScope.DnsCardLockText(c: AppColors) {
    Text("Lock", color = c.cyan, fontWeight = FontWeight.SemiBold)
}
