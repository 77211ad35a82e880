/*
 * Renders a yellow confirm button that turns off the given block rule through the view model and
 * then clears the pending rule.
 */
package com.core.mdm.ui.apps

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.core.mdm.ui.theme.AppColors

internal class AppsScreenTurnOffButton(private val colors: AppColors, private val viewModel: AppsViewModel, private val rule: BlockRule, private val ruleToTurnOff: MutableState<BlockRule?>) {
    @Composable
    operator fun invoke() {
        // The order is turnOffRule first, then null, so the rule captured in this button is what
        // reaches the view model.
        Button(
            onClick = { viewModel.turnOffRule(rule); ruleToTurnOff.value = null },
            colors = ButtonDefaults.buttonColors(containerColor = colors.yellow),
            content = { Text(text = "Turn off") },
        )
    }
}
