/*
 * Shows the PIN button caption, reading isPinSet on each composition so the label switches between
 * offering to set a PIN and offering to change or remove one.
 */
package com.core.mdm.ui.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

// Text of the PIN button, depending on whether a PIN is already set.
internal class PinSecurityCardLabel(
    private val isPinSet: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        val text: String = if (isPinSet.value) "Change / Remove" else "Set PIN"
        val fontSize: TextUnit = 13.sp
        val fontWeight: FontWeight = FontWeight.SemiBold
        Text(text = text, fontSize = fontSize, fontWeight = fontWeight)
    }
}
