package com.core.mdm.ui.filter

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * This class is private to this file, and a tap only invokes onNavigateBack.
 */
private class FilterScreenBackButton(private val onNavigateBack: () -> Unit) :
    @Composable
    () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = onNavigateBack,
            content = { Icon(Icons.Default.ArrowBack, contentDescription = "Back") },
        )
    }
}
