/*
 * Draws the fixed Restore all label in the theme's primary text color at 13 sp, and takes a
 * RowScope as its only argument.
 */
package com.core.mdm.ui.apps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.core.mdm.ui.theme.AppColors

internal class RestoreAllText(
    var colors: AppColors
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope
    ) {
        Text(
            text = "Restore all",
            color = colors.textPrimary,
            fontSize = 13.sp
        )
    }
}
