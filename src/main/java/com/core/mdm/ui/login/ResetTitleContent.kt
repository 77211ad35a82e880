/*
 * Shows the fixed Reset Password title in the theme's primary text colour.
 */
package com.core.mdm.ui.login

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.core.mdm.ui.theme.AppColors

@Composable
internal fun ResetTitleContent(colors: AppColors) {
    Text("Reset Password", color = colors.textPrimary)
}
