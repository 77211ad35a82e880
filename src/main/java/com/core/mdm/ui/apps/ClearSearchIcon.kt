/*
 * Draws the filled clear icon in the theme's secondary text color, with a content description that
 * gives screen readers a label for the icon.
 */
package com.core.mdm.ui.apps

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.core.mdm.ui.theme.AppColors

internal class ClearSearchIcon(
    var colors: AppColors
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Filled.Clear,
            contentDescription = "Clear search",
            tint = colors.textSecondary
        )
    }
}
