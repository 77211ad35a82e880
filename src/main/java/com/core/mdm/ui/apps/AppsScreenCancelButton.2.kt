package com.core.mdm.ui.apps

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.core.mdm.ui.theme.AppColors

@Composable
internal fun CancelButton(showRestoreAll: MutableState<Boolean>, colors: AppColors) {
    // Only closes the dialog; no enforcement is changed.
    TextButton(onClick = { showRestoreAll.value = false }) {
        CancelTextContent(colors)
    }
}
