/*
 * Wraps a back-arrow icon button as an object usable wherever a no-argument composable lambda is
 * expected, with "Back" as the icon's content description; the caller's callback decides where
 * navigation goes.
 */
package com.core.mdm.ui.filter

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * A tap only invokes onNavigateBack.
 */
internal class FilterScreenBackButton(private val onNavigateBack: () -> Unit) :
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
