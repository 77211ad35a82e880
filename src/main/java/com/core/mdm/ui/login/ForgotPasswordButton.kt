/*
 * Shows a small "Forgot password?" text button. Its only effect is to set the shared reset-dialog
 * flag to true; whoever owns that MutableState decides how the dialog appears.
 */
package com.core.mdm.ui.login

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.core.mdm.ui.theme.AppColors

class ForgotPasswordButton(private val showResetDialog: MutableState<Boolean>, private val c: AppColors) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope
    ) {
        // This never sets the flag back to false, so the dialog's dismissal has to do that.
        TextButton(
            onClick = { showResetDialog.value = true }
        ) {
            Text("Forgot password?", color = c.textSecondary, fontSize = 12.sp)
        }
    }

}
