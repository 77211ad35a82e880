/*
 * A gradient button for the restore-all dialog: one tap clears every enforcement through the view
 * model, then sets the shared showRestoreAll state to false.
 */
package com.core.mdm.ui.apps

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.core.mdm.ui.theme.GradientButton

/** Clears all enforcements and closes the restore-all dialog. */
@Composable
internal fun RestoreAllButton(viewModel: AppsViewModel, showRestoreAll: MutableState<Boolean>) {
    // Both steps run in one click handler, so the dialog is dismissed only after
    // clearAllEnforcements has been called.
    GradientButton(
        onClick = { viewModel.clearAllEnforcements(); showRestoreAll.value = false },
        shape = RoundedCornerShape(12.dp),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 10.dp),
    ) { Text("Unpause / unhide all") }
}
