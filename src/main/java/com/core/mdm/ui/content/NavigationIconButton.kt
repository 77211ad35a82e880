/*
 * Wraps the back icon in a clickable button that calls onNavigateBack when tapped.
 */
package com.core.mdm.ui.content

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

import com.core.mdm.ui.theme.AppColors

@Composable
internal fun NavigationIconButton(
    onNavigateBack: () -> Unit,
    colors: AppColors
) {
    IconButton(
        onClick = onNavigateBack,
        content = { BackIcon(colors) }
    )
}
