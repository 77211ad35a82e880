/*
 * Shows cyan "Cancel" text. The RowScope receiver lets it be passed directly as a Material 3
 * button's content.
 */
package com.core.mdm.ui.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.core.mdm.ui.theme.LocalAppColors

internal val CancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = LocalAppColors.current.cyan)
}
