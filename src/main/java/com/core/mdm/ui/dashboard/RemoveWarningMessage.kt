/*
 * Shows a multi-line bulleted warning of what removing MDM does: clearing Device Owner and Device
 * Admin, uninstalling the app, and lifting enforced policies.
 */
package com.core.mdm.ui.dashboard

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.core.mdm.ui.theme.LocalAppColors

internal val RemoveWarningMessage: @Composable () -> Unit = {
    Text(
        "This will:\n\n\u2022 Clear Device Owner status\n\u2022 Remove Device Admin privileges\n\u2022 Uninstall this app\n\nAll enforced policies will be lifted. This cannot be undone without reinstalling.",
        color = LocalAppColors.current.textSecondary
    )
}
