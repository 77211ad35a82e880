/*
 * Draws the Search apps placeholder in the theme's secondary text color at 15 sp, a little larger
 * than the 13 sp Restore all label.
 */
package com.core.mdm.ui.apps

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.core.mdm.ui.theme.AppColors

internal class SearchPlaceholderText(
    var colors: AppColors
) {
    @Composable
    operator fun invoke() {
        Text(
            text = "Search apps",
            color = colors.textSecondary,
            fontSize = 15.sp
        )
    }
}
