/*
 * Provides two cancel actions that only reset shared MutableState. One clears the pending rule to
 * turn off and the other hides the restore-all prompt; neither calls the view model.
 */
package com.core.mdm.ui.apps

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.core.mdm.ui.theme.AppColors

internal class AppsScreenCancelButton(private val ruleToTurnOff: MutableState<BlockRule?>, private val colors: AppColors) {
    @Composable
    operator fun invoke() {
        // Setting null is the whole cancel: no turnOffRule call is made, unlike
        // AppsScreenTurnOffButton, which clears the same state only after turning the rule off.
        TextButton(
            onClick = { ruleToTurnOff.value = null },
            content = { Text(text = "Cancel", color = colors.cyan) },
        )
    }
}

@Composable
internal fun CancelButton(showRestoreAll: MutableState<Boolean>, colors: AppColors) {
    // Writing false is the only effect; composables that read showRestoreAll recompose with the
    // new value.
    TextButton(onClick = { showRestoreAll.value = false }) {
        CancelTextContent(colors)
    }
}
