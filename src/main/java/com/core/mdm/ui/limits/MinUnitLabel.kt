/*
 * Renders the short "min" unit text in the theme's secondary text color.
 */
package com.core.mdm.ui.limits

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.core.mdm.ui.theme.AppColors

private class MinUnitLabel(private val c: AppColors) {
    @Composable
    operator fun invoke() {
        Text("min", color = c.textSecondary)
    }
}
