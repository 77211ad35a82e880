/*
 * Renders a flat confirm button tinted with the theme's yellow. When pressed, it first hides the
 * disconnect dialog by writing false to the shared MutableState the dialog's owner passed in, and
 * then runs the sign-out callback. Its label is the shared disconnectLabel content.
 */
package com.core.mdm.ui.dashboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.core.mdm.ui.theme.LocalAppColors

// Flat yellow button that closes the disconnect dialog and signs out.
internal class DisconnectConfirmButton(
    private val onSignOut: () -> Unit,
    private val showDisconnectDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val colors: ButtonColors = ButtonDefaults.buttonColors(containerColor = LocalAppColors.current.yellow.copy(alpha = 0.15f), contentColor = LocalAppColors.current.yellow)
        val elevation: ButtonElevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
        val border: BorderStroke = BorderStroke(1.dp, LocalAppColors.current.yellow.copy(alpha = 0.5f))
        // The click lambda is remembered with onSignOut as its only key, so recompositions with
        // the same callback reuse one lambda, and a new callback rebuilds it.
        val onClick: () -> Unit = remember(onSignOut) {
            {
                showDisconnectDialog.value = false
                onSignOut()
            }
        }
        Button(onClick = onClick, colors = colors, elevation = elevation, border = border, content = ComposableSingletonsDashboardScreenKt.disconnectLabel)
    }
}
