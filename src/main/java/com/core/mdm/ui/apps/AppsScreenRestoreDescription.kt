/*
 * Renders the fixed text for the restore-all prompt in the secondary text colour. It warns that
 * apps blocked by a setting stay blocked after the restore.
 */
package com.core.mdm.ui.apps

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.core.mdm.ui.theme.AppColors

internal class AppsScreenRestoreDescription(private val colors: AppColors) {
    @Composable
    operator fun invoke() {
        Text(
            text = "Every hidden or paused app goes back to normal. Apps blocked by a setting (WhatsApp, social media, WebView) stay blocked until that setting is turned off.",
            color = colors.textSecondary,
        )
    }
}
