/*
 * Draws a back-arrow icon button that runs the supplied callback on tap.
 */
package com.core.mdm.ui.limits

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

import com.core.mdm.ui.theme.AppColors

private class BackNavigationButton(
    private val onNavigateBack: () -> Unit,
    private val c: AppColors,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onNavigateBack) {
            // The "Back" string is the accessibility content description, and the auto-mirrored
            // arrow flips in right-to-left layouts.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = c.textPrimary)
        }
    }
}
