/*
 * Renders the bold 19sp "Time limits" heading in the theme's primary text color.
 */
package com.core.mdm.ui.limits

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.core.mdm.ui.theme.AppColors

private class TimeLimitsTitle(private val c: AppColors) {
    @Composable
    operator fun invoke() {
        // No modifier is passed, so the caller's layout decides sizing and placement.
        Text(
            "Time limits", color = c.textPrimary,
            fontSize = 19.sp, fontWeight = FontWeight.Bold,
        )
    }
}
