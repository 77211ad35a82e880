/*
 * Draws a short category string as small bold cyan-or-other tinted text in the caller's color,
 * padded so it reads as a badge.
 */
package com.core.mdm.ui.dashboard

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun CategoryBadge(badge: String, iconColor: Color) {
    // Only text and padding are drawn here, 7dp across and 3dp up and down; any fill or outline
    // around it is left to the caller.
    Text(
        text          = badge,
        color         = iconColor,
        fontSize      = 9.sp,
        fontWeight    = FontWeight.Bold,
        letterSpacing = 0.5.sp,
        modifier      = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
    )
}
