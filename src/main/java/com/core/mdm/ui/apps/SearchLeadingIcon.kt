/*
 * Draws the filled search icon in the theme's secondary text color; its content description is
 * null, so accessibility services treat it as decorative.
 */
package com.core.mdm.ui.apps

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.core.mdm.ui.theme.AppColors

internal class SearchLeadingIcon(
    var colors: AppColors
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
            tint = colors.textSecondary
        )
    }
}
