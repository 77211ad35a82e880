/*
 * Shows the current error message from the PIN lock state as centred red text. It is only callable
 * inside an AnimatedVisibility content block.
 */
package com.core.mdm.ui.pin

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.core.mdm.ui.theme.LocalAppColors

@Composable
internal fun AnimatedVisibilityScope.ErrorMessageText(state: State<PinLockUiState>) {
    Text(
        text = state.value.errorMessage ?: "",
        color = LocalAppColors.current.red,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
    )
}
