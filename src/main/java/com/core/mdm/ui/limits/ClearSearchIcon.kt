/*
 * Draws the clear icon in the theme's secondary text colour, with a description for accessibility
 * services.
 */
package com.core.mdm.ui.limits

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.core.mdm.ui.theme.AppColors

/** Trailing clear (✕) icon for the app-search field. */
internal class ClearSearchIcon(private val colors: AppColors) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Screen readers announce this description for the button.
        Icon(Icons.Filled.Clear, "Clear search", tint = colors.textSecondary)
    }
}
