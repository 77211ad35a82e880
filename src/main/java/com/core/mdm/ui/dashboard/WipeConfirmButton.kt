/*
 * Wraps a DashboardViewModel and the wipe dialog's shared visibility flag, so the dialog's confirm
 * button can be invoked like a composable function. Pressing it writes false to that flag, then
 * calls wipeDevice.
 */
package com.core.mdm.ui.dashboard

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.core.mdm.ui.theme.LocalAppColors

// Red button that closes the wipe dialog and wipes the device.
internal class WipeConfirmButton(
    private val viewModel: DashboardViewModel,
    private val showWipeDialog: MutableState<Boolean>,
) {
    /**
     * invoke is an operator, so callers write button() during composition. The onClick lambda and
     * the colors are rebuilt on every recomposition.
     */
    @Composable
    operator fun invoke() {
        // The dialog is dismissed before the wipe starts.
        val onClick: () -> Unit = {
            showWipeDialog.value = false
            viewModel.wipeDevice()
        }
        // The red is read from the current theme palette during composition, so a theme switch
        // redraws it.
        val colors: ButtonColors = ButtonDefaults.buttonColors(containerColor = LocalAppColors.current.red)
        // Label content is a shared singleton lambda.
        Button(onClick = onClick, colors = colors, content = ComposableSingletonsDashboardScreenKt.wipeDeviceLabel)
    }
}
