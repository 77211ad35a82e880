/*
 * Shows the setup card that comes before sign-in and lets the user move on only when one boolean,
 * enabled, is true. That boolean is read from GuardPolicy.isEnabled in three places: at first
 * composition, on every resume, and from the manual check button. Each time its value changes, the
 * card recomposes into one of two branches: either a status row with Next, or instructions with
 * the setup and re-check buttons. When the value changes to true, the lock effect also runs.
 * onReady is passed straight to Next, so the caller decides where navigation goes.
 */
package com.core.mdm.ui.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.core.mdm.content.GuardPolicy
import com.core.mdm.ui.theme.BrandLogo
import com.core.mdm.ui.theme.GradientButton
import com.core.mdm.ui.theme.LocalAppColors
import com.core.mdm.ui.theme.GlassShape
import com.core.mdm.ui.theme.siteBackground

/**
 * Before sign-in: guide the user to switch on the screen guard.
 *
 * The button that continues ([onReady]) is only shown once the guard is enabled. Until then
 * a button opens the system setup for the guard service. The state is re-checked whenever
 * the app resumes, and once the guard is on the guard policy is locked to this service.
 */
@Composable
fun GuardSetupScreen(onReady: () -> Unit) {
    val c = LocalAppColors.current
    val cx = LocalContext.current

    // remember keeps the first isEnabled reading across recompositions without reading it again,
    // so a change made in system settings shows up only through the resume effect or the
    // check-again button.
    var enabled by remember { mutableStateOf(GuardPolicy.isEnabled(cx)) }
    // re-check every time the app comes back to the foreground (e.g. after the user
    // flips the toggle in Settings and taps back)
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { enabled = GuardPolicy.isEnabled(cx) }
    // Keyed on enabled, the effect restarts only when the value actually changes. If the guard is
    // already on at first composition, it runs once. A resume that reads true again does not
    // restart it, so the lock call is not repeated. Going from true to false runs the block, but
    // the if skips it, so nothing is undone.
    LaunchedEffect(enabled) {
        // whenever the guard is seen on, lock the guard policy to this service
        if (enabled) GuardPolicy.lockToThisService(cx, true)
    }

    // siteBackground comes before safeDrawingPadding, so the background fills the whole window
    // behind the system bars while the content is inset away from them. Center alignment keeps the
    // card in the middle of tall screens.
    Box(
        modifier = Modifier.fillMaxSize().siteBackground().safeDrawingPadding(),
        contentAlignment = Alignment.Center,
    ) {
        // Vertical scrolling keeps the buttons reachable on short screens or with large font
        // scaling; the padding sits inside the scrolled content.
        Column(
            modifier = Modifier.fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // widthIn before fillMaxWidth caps the card. In an 800dp-wide window it is 460dp wide,
            // while on a 360dp phone it fills 360 minus 40dp of outer padding, which gives 320dp.
            // clip comes before background so the fill takes the rounded corners, and border
            // reuses the same 24dp shape.
            Column(
                modifier = Modifier.widthIn(max = 460.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .background(c.card)
                    .border(1.dp, c.cardBorder, RoundedCornerShape(24.dp))
                    .padding(horizontal = 24.dp, vertical = 30.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BrandLogo(size = 64.dp)

                Text("Set up CORE MDM", color = c.textPrimary, fontSize = 24.sp,
                    fontWeight = FontWeight.Bold, letterSpacing = (-0.5).sp)

                Text(
                    "One step before you sign in: turn on the CORE MDM screen guard.",
                    color = c.textSecondary, fontSize = 14.sp, lineHeight = 20.sp,
                    textAlign = TextAlign.Center,
                )

                // explain what it does
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .clip(GlassShape)
                        .background(c.accent.copy(alpha = 0.08f))
                        .border(1.dp, c.accent.copy(alpha = 0.25f), GlassShape)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The icon has no content description because the text beside it already
                        // carries the meaning.
                        Icon(Icons.Outlined.Shield, null, modifier = Modifier.size(22.dp), tint = c.cyan)
                        Spacer(Modifier.width(10.dp))
                        Text("What it does", color = c.textPrimary, fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold)
                    }
                    // Each string becomes one bulleted Text, so adding a point only needs a new
                    // list entry; the gap between entries comes from the parent's spacedBy of
                    // 10dp.
                    listOf(
                        "Blocks single sections of apps — WhatsApp Status and Channels, Instagram Reels, " +
                        "YouTube Shorts — while the rest of the app keeps working.",
                        "Blocks web pages inside apps, except the apps you allow.",
                        "It only checks which screen is open so it can close it. Nothing is recorded, " +
                            "saved or sent anywhere.",
                    ).forEach { line ->
                        Text("•  $line", color = c.textSecondary, fontSize = 13.sp, lineHeight = 19.sp)
                    }
                }

                // This branch is the only place the UI reads enabled, so every write to it swaps
                // the whole lower part of the card.
                if (enabled) {
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clip(GlassShape)
                            .background(c.green.copy(alpha = 0.10f))
                            .border(1.dp, c.green.copy(alpha = 0.35f), GlassShape)
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A 26dp green circle holds a 16dp white check, which leaves 5dp of green
                        // on each side.
                        Box(
                            modifier = Modifier.size(26.dp).clip(CircleShape).background(c.green),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Filled.Check, null, modifier = Modifier.size(16.dp), tint = Color.White)
                        }
                        Spacer(Modifier.width(12.dp))
                        Text("Screen guard is on", color = c.green, fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold)
                    }
                    // The click calls onReady without reading isEnabled again; it relies on the
                    // last value stored in enabled.
                    GradientButton(
                        onClick = onReady,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                    ) { Text("Next") }
                } else {
                    Text(
                        "Tap below, choose \"CORE MDM screen guard\" in the list, and turn it on. " +
                            "Android asks you to confirm — then come back here.",
                        color = c.textSecondary, fontSize = 13.sp, lineHeight = 19.sp,
                        textAlign = TextAlign.Center,
                    )
                    // openSetup leaves the app; when the user comes back, ON_RESUME stores a fresh
                    // reading, which can switch this branch to the Next button.
                    GradientButton(
                        onClick = { GuardPolicy.openSetup(cx) },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                    ) { Text("Enable screen guard") }
                    // This does the same read as the resume effect, but on demand. If the guard is
                    // still off, enabled stays false and nothing visible changes.
                    TextButton(onClick = { enabled = GuardPolicy.isEnabled(cx) }) {
                        Text("I've turned it on — check again", color = c.cyan, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
