/*
 * Draws the word "Cancel" in the theme's cyan; it takes a RowScope, the receiver type of Material3
 * button content.
 */
package com.core.mdm.ui.limits

import androidx.compose.material3.Text
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.core.mdm.ui.theme.AppColors

private class CancelButtonLabel(private val c: AppColors) {
    @Composable
    operator fun invoke(textButton: RowScope) {
        Text("Cancel", color = c.cyan)
    }
}
