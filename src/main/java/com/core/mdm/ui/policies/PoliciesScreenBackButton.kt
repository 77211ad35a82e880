/*
 * Back-arrow icon button that passes each tap to the caller's navigation callback.
 */
package com.core.mdm.ui.policies

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
private fun PoliciesScreenBackButton(onNavigateBack: () -> Unit) {
    IconButton(onClick = onNavigateBack) {
        // The "Back" description lets screen readers announce the arrow.
        Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
    }
}
