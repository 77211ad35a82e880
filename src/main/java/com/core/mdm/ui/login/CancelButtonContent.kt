/*
 * Draws a button that closes the reset dialog by setting the shared dialog flag to false, but only
 * while no reset email has been sent.
 */
package com.core.mdm.ui.login

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.core.mdm.ui.theme.AppColors

@Composable
internal fun CancelButtonContent(
    state: State<LoginUiState>,
    showResetDialog: MutableState<Boolean>,
    colors: AppColors
) {
    if (!state.value.resetEmailSent) {
        // Only the flag changes; the view model and the typed email are left as they are.
        TextButton(onClick = {
            showResetDialog.value = false
        }) { 
            CancelLabelContent(colors)
        }
    }
}
