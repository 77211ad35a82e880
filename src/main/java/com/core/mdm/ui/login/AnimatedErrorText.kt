/*
 * Shows the error message from the shared login UI state as full-width, 12sp red text. It takes an
 * AnimatedVisibilityScope, so it is meant to be the content of an animated visibility block.
 */
package com.core.mdm.ui.login

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.core.mdm.ui.theme.AppColors

class AnimatedErrorText(private val state: State<LoginUiState>, private val c: AppColors) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope
    ) {
        // A null error becomes an empty string, so the Text keeps its place but shows nothing.
        Text(
            text = (state.value.error ?: ""),
            color = c.red,
            fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth()
        )
    }

}
