/*
 * Supplies the row content of a gradient button. While the login state reports loading, it shows a
 * 20dp white spinner; otherwise it shows white semibold text naming the current action. It reads
 * both the UI state and the sign-up flag, so it recomposes when either changes.
 */
package com.core.mdm.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class GradientButtonLabel(private val state: State<LoginUiState>, private val isSignUp: MutableState<Boolean>) {
    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        if (state.value.isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else Text(
            text = if (isSignUp.value) "Create Account" else "Sign In",
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

}
