/*
 * Draws a full-screen notice telling the user that a tapped link was not opened, using the app's
 * theme colours and shapes. An outer box fills the screen, paints the site background, keeps clear
 * of the system bars and centres a card of capped width. The card stacks a red icon badge, a
 * heading, an explanation, an optional preview of the link and an OK button. The caller supplies
 * the link text and the close action, so the composable keeps no state and only reports the button
 * tap through onClose.
 */
package com.core.mdm.browser

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.core.mdm.ui.theme.GradientButton
import com.core.mdm.ui.theme.LocalAppColors
import com.core.mdm.ui.theme.GlassShape
import com.core.mdm.ui.theme.siteBackground

/** Shown in place of any website: this phone's admin has turned web browsing off. */
@Composable
internal fun BlockedLink(url: String, onClose: () -> Unit) {
    val colors = LocalAppColors.current
    // safeDrawingPadding comes before padding(24.dp), so the 24dp margin is added inside the
    // system-bar insets rather than overlapping them; the host activity draws edge to edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .siteBackground()
            .safeDrawingPadding()
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        // widthIn(max = 420.dp) before fillMaxWidth caps the card at 420dp on wide screens while
        // still filling narrower ones; clip precedes background so the fill follows GlassShape's
        // corners, and the final padding insets content inside the border.
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .clip(GlassShape)
                .background(colors.card)
                .border(1.dp, colors.cardBorder, GlassShape)
                .padding(26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Fill and border use the same red at 12% and 30% alpha, and share one rounded shape
            // so both edges line up.
            Box(
                modifier = Modifier
                    .size(58.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(colors.red.copy(alpha = 0.12f))
                    .border(1.dp, colors.red.copy(alpha = 0.30f), RoundedCornerShape(18.dp)),
                contentAlignment = Alignment.Center
            ) {
                // A null contentDescription makes screen readers skip the icon, leaving the
                // heading to carry the message.
                Icon(
                    Icons.Outlined.Block, contentDescription = null,
                    modifier = Modifier.size(30.dp), tint = colors.red
                )
            }
            Text(
                "Web browsing is off",
                color = colors.textPrimary, fontSize = 21.sp, fontWeight = FontWeight.Bold
            )
            Text(
                "This phone's administrator has turned off web browsing. " +
                    "The link you tapped wasn't opened.",
                color = colors.textSecondary, fontSize = 14.sp, lineHeight = 20.sp,
                textAlign = TextAlign.Center
            )
            // The activity passes an empty string when it got no link, so this skips the grey
            // strip that would otherwise show nothing.
            if (url.isNotBlank()) {
                // take(120) shows at most 120 characters and maxLines = 2 clips anything still too
                // long, so a 300-character link shows only its first 120.
                Text(
                    text = url.take(120),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(colors.navy.copy(alpha = 0.35f))
                        .padding(10.dp),
                    color = colors.textSecondary.copy(alpha = 0.7f),
                    fontSize = 11.sp, textAlign = TextAlign.Center, maxLines = 2
                )
            }
            GradientButton(
                onClose,
                Modifier.fillMaxWidth().height(48.dp)
            ) {
                Text("OK")
            }
        }
    }
}
