/*
 * Renders a fixed note, in the secondary text colour, saying that an app blocked by a setting is
 * only unblocked by switching that setting off.
 */
package com.core.mdm.ui.apps

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.core.mdm.ui.theme.AppColors

internal class AppsScreenBlockedNote(private val colors: AppColors) {
    @Composable
    operator fun invoke() {
        Text(
            text = "This app is blocked by that setting, so it can only be unblocked by turning the setting off. That unblocks every app it covers, here and on the website.",
            color = colors.textSecondary,
        )
    }
}
