/*
 * Draws the outlined toggle-off icon, tinted with the theme's yellow.
 */
package com.core.mdm.ui.apps

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ToggleOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.core.mdm.ui.theme.AppColors

internal class AppsScreenToggleOffIcon(private val colors: AppColors) {
    @Composable
    operator fun invoke() {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it and nearby text must carry its meaning.
        Icon(
            imageVector = Icons.Outlined.ToggleOff,
            contentDescription = null,
            tint = colors.yellow,
        )
    }
}
