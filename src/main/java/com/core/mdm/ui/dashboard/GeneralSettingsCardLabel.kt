/*
 * Draws one theme segment's caption as 11sp semi-bold text; GeneralSettingsCardSegments builds one
 * per mode and invokes it as that segment's label.
 */
package com.core.mdm.ui.dashboard

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

// Label of one theme segment.
internal class GeneralSettingsCardLabel(
    private val label: String,
) {
    @Composable
    operator fun invoke() {
        val fontSize: TextUnit = 11.sp
        val fontWeight: FontWeight = FontWeight.SemiBold
        Text(text = label, fontSize = fontSize, fontWeight = fontWeight)
    }
}
