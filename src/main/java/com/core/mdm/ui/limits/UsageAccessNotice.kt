/*
 * Builds a yellow-tinted banner saying usage access is off and time limits can't be counted until
 * it is on, with an Enable button at the end. Tapping the button passes the held Context to
 * AppTimeLimits.openUsageAccessSettings, and nothing else in the banner responds to input. The
 * invoke method takes a LazyItemScope, the receiver of lazy list item content.
 */
package com.core.mdm.ui.limits

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.core.mdm.policy.AppTimeLimits
import com.core.mdm.ui.theme.AppColors
import com.core.mdm.ui.theme.GlassShape
import com.core.mdm.ui.theme.GradientButton

private class UsageAccessNotice(private val c: AppColors, private val context: Context) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Modifier order matters: clip comes before background so the translucent fill stays
        // inside GlassShape's corners, the border uses the same shape, and padding comes last so
        // the content sits 14dp inside the border.
        Row(
            Modifier.fillMaxWidth()
                .clip(GlassShape)
                .background(c.yellow.copy(alpha = 0.10f))
                .border(1.dp, c.yellow.copy(alpha = 0.35f), GlassShape)
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Timer, null, tint = c.yellow, modifier = Modifier.size(26.dp))
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column whatever width is left after the icon, spacers and
            // button, so long text wraps instead of pushing the button off screen.
            Column(Modifier.weight(1f)) {
                Text("Usage access is off", color = c.yellow, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "Time limits can't be counted until it's on.",
                    color = c.textSecondary, fontSize = 12.sp, lineHeight = 16.sp,
                )
            }
            Spacer(Modifier.width(10.dp))
            GradientButton(
                onClick = { AppTimeLimits.openUsageAccessSettings(context) },
                shape = RoundedCornerShape(12.dp),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
            ) { Text("Enable") }
        }
    }
}
