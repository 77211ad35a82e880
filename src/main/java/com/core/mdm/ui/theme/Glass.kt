/*
 * Shared Compose building blocks for the themed UI: a corner shape, a brand gradient, a full-page
 * background modifier, a gradient button, an animated toggle switch and a logo image. Each piece
 * that needs colours reads them from LocalAppColors at composition, so it must run inside a theme
 * that provides that local. The button and the checked switch track both paint with the same
 * brandGradient, so the two always match.
 */
package com.core.mdm.ui.theme

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max

/** Standard glass surface shape. */
val GlassShape = RoundedCornerShape(20.dp)

/** The brand gradient (primary buttons, switch track). */
@Composable
fun brandGradient(): Brush {
    val c = LocalAppColors.current
    // With no start or end given, the gradient runs diagonally from the top-left to the
    // bottom-right of whatever area it fills.
    return Brush.linearGradient(listOf(c.gradStart, c.gradEnd))
}

/**
 * Page background: soft radial glows over the site navy, scaled to the
 * current draw size.
 */
fun Modifier.siteBackground(): Modifier = composed {
    // The colours are read here, in the composed block, because a CompositionLocal can only be
    // read during composition and not in the draw lambdas below.
    val c = LocalAppColors.current
    // drawWithCache builds the four brushes once and rebuilds them only when the size or the
    // captured colours change; each brush depends on w and h.
    drawWithCache {
        val w = size.width
        val h = size.height
        // Glows are strong over near-black; faint over the light page.
        val k = if (c.isDark()) 1f else 0.35f
        // The centre sits above the top edge at y = -0.1h with radius 0.75 of the larger side; on
        // a 400×800 area that is centre (200, -80) and radius 600.
        val top = Brush.radialGradient(
            colors = listOf(Color(0xFF0C2A44).copy(alpha = k), Color.Transparent),
            center = Offset(w * 0.5f, -h * 0.10f),
            radius = max(w, h) * 0.75f,
        )
        val blue = Brush.radialGradient(
            colors = listOf(Color(0xFF1F6FD1).copy(alpha = k * 0.34f), Color.Transparent),
            center = Offset(w * 0.05f, h * 0.02f),
            radius = w * 0.85f,
        )
        // The centre at x = 1.05w is just past the right edge, so only the glow's left side is
        // visible.
        val teal = Brush.radialGradient(
            colors = listOf(Color(0xFF14B8A6).copy(alpha = k * 0.26f), Color.Transparent),
            center = Offset(w * 1.05f, h * 0.45f),
            radius = w * 0.80f,
        )
        val green = Brush.radialGradient(
            colors = listOf(Color(0xFF34C77B).copy(alpha = k * 0.18f), Color.Transparent),
            center = Offset(w * 0.35f, h * 1.02f),
            radius = w * 0.80f,
        )
        // The navy fill is drawn first so the translucent glows blend over it; each later rect
        // paints on top of the earlier ones.
        onDrawBehind {
            drawRect(c.navy)
            drawRect(top)
            drawRect(blue)
            drawRect(teal)
            drawRect(green)
        }
    }
}

/** Gradient-filled button; content is drawn in white. */
@Composable
fun GradientButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(13.dp),
    contentPadding: PaddingValues = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
    content: @Composable RowScope.() -> Unit,
) {
    // alpha comes before clip so the disabled dimming covers the content too. clickable follows
    // clip so its ripple stays inside the shape, and padding comes last so the touch area includes
    // it.
    Row(
        modifier
            .alpha(if (enabled) 1f else 0.4f)
            .clip(shape)
            .background(brandGradient())
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(contentPadding),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Material text and icons inside the button default to white through this local.
        CompositionLocalProvider(
            LocalContentColor provides Color.White,
        ) {
            content()
        }
    }
}

/**
 * Gradient toggle switch. The track is a [toggleable] with the Switch role
 * when [onCheckedChange] is set.
 */
@Composable
fun GlassSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val c = LocalAppColors.current
    // The 18 dp travel fits the track exactly: 42 dp minus 3 dp padding on each side leaves 36 dp,
    // and the 18 dp knob moves from 0 to 18.
    val knobOffset by animateDpAsState(
        targetValue = if (checked) 18.dp else 0.dp,
        animationSpec = tween(200),
        label = "thumb",
    )
    // Both colours have alpha 0x26, about 15% opacity, over a white or dark-navy base.
    val trackOff = Color(if (c.isDark()) 0x26FFFFFF else 0x260D1B2A)
    // remember keeps one interaction source across recompositions; indication is null, so no
    // ripple is drawn.
    val interaction = remember { MutableInteractionSource() }
    val track = modifier
        .size(42.dp, 24.dp)
        .alpha(if (enabled) 1f else 0.4f)
        .clip(CircleShape)
        .then(
            if (checked) Modifier.background(brandGradient())
            else Modifier.background(trackOff),
        )
        .then(
            if (onCheckedChange != null)
                Modifier.toggleable(
                    value = checked,
                    interactionSource = interaction,
                    indication = null,
                    enabled = enabled,
                    role = Role.Switch,
                    onValueChange = onCheckedChange,
                )
            else Modifier,
        )
        .padding(3.dp)
    // The track's 3 dp padding insets the knob, and 24 − 6 = 18 dp matches the knob height.
    Box(track) {
        Box(
            Modifier
                .offset(x = knobOffset)
                .size(18.dp)
                .clip(CircleShape)
                .background(Color.White),
        )
    }
}

/** The brand logo mark at the given size. */
@Composable
fun BrandLogo(size: Dp, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(
            id = com.core.mdm.R.drawable.logo_mark,
        ),
        contentDescription = "CORE MDM",
        modifier = modifier.size(size),
    )
}
