/*
 * Supplies cyan row text worded from the shared sign-up flag so that it offers the other mode. In
 * sign-up mode it points to signing in; otherwise it invites creating an account.
 */
package com.core.mdm.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.core.mdm.ui.theme.AppColors

class SignUpToggleLabel(
    private val isSignUp: MutableState<Boolean>,
    private val c: AppColors
) {
    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        Text(
            text = if (isSignUp.value) "Already have an account? Sign in"
            else "New here? Create an account",
            color = c.cyan,
            fontSize = 13.sp
        )
    }

}
