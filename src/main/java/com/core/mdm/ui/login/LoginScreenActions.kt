/*
 * Draws the reset dialog's main action as one of two cyan buttons, chosen by the resetEmailSent
 * flag in the UI state.
 */
package com.core.mdm.ui.login

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import com.core.mdm.ui.theme.AppColors

@Composable
internal fun LoginScreenActions(
    colors: AppColors,
    state: State<LoginUiState>,
    viewModel: LoginViewModel,
    showResetDialog: MutableState<Boolean>,
    resetEmail: MutableState<String>
) {
    if (state.value.resetEmailSent) {
        // After a send, CLOSE hides the dialog and also calls clearResetSent on the view model, so
        // both steps run on one tap.
        Button(
            onClick = {
                showResetDialog.value = false
                viewModel.clearResetSent()
            },
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.cyan
            )
        ) { Text("CLOSE") }
    } else {
        // SEND LINK passes the typed email to the view model and stays disabled while a request is
        // loading or the email is blank, such as only spaces.
        Button(
            onClick = { viewModel.sendPasswordReset(resetEmail.value) },
            enabled = !state.value.isLoading &&
                resetEmail.value.isNotBlank(),
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.cyan
            )
        ) { Text("SEND LINK", fontWeight = FontWeight.Bold) }
    }
}
