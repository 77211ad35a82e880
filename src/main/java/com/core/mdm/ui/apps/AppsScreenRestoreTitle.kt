/*
 * Renders the restore-all question as one line of text in the primary text colour.
 */
package com.core.mdm.ui.apps

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.core.mdm.ui.theme.AppColors

internal class AppsScreenRestoreTitle(private val colors: AppColors) {
    @Composable
    operator fun invoke() {
        Text(text = "Restore all apps?", color = colors.textPrimary)
    }
}
