/*
 * Shows fixed hint text in the theme's secondary text colour, for use as the field's placeholder.
 */
package com.core.mdm.ui.limits

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.core.mdm.ui.theme.AppColors

/** Placeholder for the app-search field. */
internal class SearchPlaceholderText(private val colors: AppColors) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text("Search apps", color = colors.textSecondary)
    }
}
