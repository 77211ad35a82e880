/*
 * Renders an icon button that flips the shared password-visibility flag on each tap. The icon
 * shows the action the next tap performs.
 */
package com.core.mdm.ui.login

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.core.mdm.ui.theme.AppColors

class PasswordVisibilityButton(
    private val passwordVisible: MutableState<Boolean>,
    private val c: AppColors
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
            Icon(
                imageVector = if (passwordVisible.value) Icons.Outlined.VisibilityOff
                else Icons.Outlined.Visibility,
                contentDescription = null,
                tint = c.textSecondary
            )
        }
    }

}
