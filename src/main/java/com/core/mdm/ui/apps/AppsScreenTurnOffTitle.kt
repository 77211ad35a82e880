/*
 * Renders the turn-off question with the rule's label placed inside quotes.
 */
package com.core.mdm.ui.apps

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.core.mdm.ui.theme.AppColors

internal class AppsScreenTurnOffTitle(private val rule: BlockRule, private val colors: AppColors) {
    @Composable
    operator fun invoke() {
        // For a rule whose label is WebView, this text reads Turn off "WebView"?.
        Text(text = "Turn off \"" + rule.label + "\"?", color = colors.textPrimary)
    }
}
