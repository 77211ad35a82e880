/*
 * Renders the status badge text: FULL CONTROL in the theme's green when the app is device owner,
 * and LIMITED in yellow otherwise. The flag is a plain Boolean fixed at construction, so a changed
 * status needs a new instance rather than a state update.
 */
package com.core.mdm.ui.dashboard

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.core.mdm.ui.theme.LocalAppColors

// Badge showing whether the app is device owner.
internal class StatusCardLabel(
    private val isDeviceOwner: Boolean,
) {
    @Composable
    operator fun invoke() {
        val text: String = if (isDeviceOwner) "FULL CONTROL" else "LIMITED"
        val modifier: Modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp)
        val color: Color = if (isDeviceOwner) LocalAppColors.current.green else LocalAppColors.current.yellow
        val fontSize: TextUnit = 10.sp
        val fontWeight: FontWeight = FontWeight.Bold
        // A 1sp letter spacing spreads out the small 10sp bold capitals.
        val letterSpacing: TextUnit = 1.sp
        Text(text = text, modifier = modifier, color = color, fontSize = fontSize, fontWeight = fontWeight, letterSpacing = letterSpacing)
    }
}
