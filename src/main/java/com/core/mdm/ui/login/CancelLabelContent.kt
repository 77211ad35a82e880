/*
 * Shows the fixed Cancel label in the theme's secondary text colour.
 */
package com.core.mdm.ui.login

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.core.mdm.ui.theme.AppColors

@Composable
internal fun CancelLabelContent(colors: AppColors) {
    Text(
        "Cancel",
        color = colors.textSecondary
    )
}
