/*
 * Cyan "Cancel" label; its RowScope receiver lets it fill a row-scoped slot such as button
 * content.
 */
package com.core.mdm.ui.apps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.core.mdm.ui.theme.AppColors

@Composable
internal fun RowScope.CancelTextContent(colors: AppColors) {
    Text("Cancel", color = colors.cyan)
}
