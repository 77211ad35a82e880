/*
 * Stateless composables supply the text, icon and snackbar styling for the PIN lock screen and its
 * remove-PIN confirmation dialog. Each one reads colors from LocalAppColors at composition time,
 * so it must be called inside a composition that provides that local. The RowScope receivers limit
 * the label functions to row-scoped slots, such as a button's content lambda.
 */
package com.core.mdm.ui.pin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.core.mdm.ui.theme.LocalAppColors

@Composable
internal fun RowScope.CurrentPinButtonLabel() {
    Text("Enter PIN to Confirm")
}

@Composable
internal fun RowScope.CancelLabel() {
    Text("Cancel", color = LocalAppColors.current.textSecondary)
}

@Composable
internal fun RemovePinDialogIcon() {
    // A null contentDescription makes accessibility services treat this icon as decorative.
    Icon(
        Icons.Filled.LockOpen,
        contentDescription = null,
        modifier = Modifier.size(32.dp),
        tint = LocalAppColors.current.red
    )
}

@Composable
internal fun RemovePinDialogTitle() {
    Text(
        "Remove PIN Lock?",
        color = LocalAppColors.current.textPrimary,
        fontWeight = FontWeight.Bold
    )
}

@Composable
internal fun RemovePinDialogText() {
    Text(
        "This will remove the MDM app lock entirely. You will need to enter your current PIN to confirm removal.",
        color = LocalAppColors.current.textSecondary,
        fontSize = 14.sp
    )
}

@Composable
internal fun PinLockScreenSnackbar(data: SnackbarData) {
    // The 12dp padding insets the snackbar from its host's edges, and the panel and textPrimary
    // colors replace the Material defaults.
    Snackbar(
        data,
        modifier = Modifier.padding(12.dp),
        containerColor = LocalAppColors.current.panel,
        contentColor = LocalAppColors.current.textPrimary
    )
}

@Composable
internal fun RowScope.RemovePinDialogConfirmLabel() {
    // The theme red at 0.8 alpha, 13sp size and underline style this confirm action as a dimmed
    // text link.
    Text(
        "Remove PIN Lock",
        color = LocalAppColors.current.red.copy(alpha = 0.8f),
        fontSize = 13.sp,
        textDecoration = TextDecoration.Underline
    )
}
