/*
 * Builds the body of the reset dialog as a column that shows either a success line or an
 * instruction with an email field. The resetEmailSent flag in the UI state picks between them. The
 * field reads and writes the caller's resetEmail holder, so the typed text outlives this
 * composable.
 */
package com.core.mdm.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.core.mdm.ui.theme.AppColors

@Composable
internal fun ResetFormContent(
    colors: AppColors,
    state: State<LoginUiState>,
    resetEmail: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (state.value.resetEmailSent) {
            // The green confirmation replaces the whole form, so the email can no longer be edited
            // after a send.
            Text("Reset link sent! Check your inbox.", color = colors.green, fontSize = 13.sp)
        } else {
            Text(
                "We'll email you a link to reset your password.",
                color = colors.textSecondary,
                fontSize = 13.sp
            )
            // The field is single-line with an email keyboard, and each keystroke is written
            // straight back into resetEmail, which triggers recomposition.
            OutlinedTextField(
                value = resetEmail.value,
                onValueChange = { resetEmail.value = it },
                label = { Text("Email") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
                colors = fieldColors(),
                shape = RoundedCornerShape(10.dp)
            )
        }
    }
}
