/*
 * Draws the leading search icon in the theme's secondary text colour.
 */
package com.core.mdm.ui.limits

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.core.mdm.ui.theme.AppColors

/** Leading magnifying-glass icon for the app-search field. */
internal class SearchIcon(private val colors: AppColors) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A null description marks the icon as decorative, so screen readers skip it.
        Icon(Icons.Filled.Search, null, tint = colors.textSecondary)
    }
}
