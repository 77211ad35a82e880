/*
 * Defines the app's colour set and the theme composable that picks the dark or light set. The
 * chosen set feeds part of Material's colour scheme and is exposed whole through LocalAppColors.
 * Screens read LocalAppColors.current for their own colours, while Material components read the
 * scheme. Both come from the same set in one call, so they always agree on dark or light.
 */
package com.core.mdm.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/**
 * The app's palette, in the order [darkAppColors] and [lightAppColors] build it. [card] is the
 * translucent glass surface, [panel] the opaque one under dialogs and snackbars.
 */
class AppColors(
    val cyan: Color,
    val cyanDim: Color,
    val navy: Color,
    val navyLight: Color,
    val card: Color,
    val cardBorder: Color,
    val panel: Color,
    val green: Color,
    val red: Color,
    val yellow: Color,
    val purple: Color,
    val orange: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val accent: Color,
    val accent2: Color,
    val gradStart: Color,
    val gradEnd: Color,
    private val dark: Boolean,
) {
    /**
     * The flag itself stays private. Derived colours such as purpleLight branch on it.
     */
    fun isDark(): Boolean = dark

    /** Hints and placeholders: the secondary text, fainter. */
    val textMuted: Color get() = textSecondary.copy(alpha = 0.7f)
    /** Top-bar icons: between primary and secondary text. */
    val textSoft: Color get() = textPrimary.copy(alpha = 0.8f)
    /** Warnings use the palette's yellow. */
    val amber: Color get() = yellow
    /** The purple accent raised towards the text colour, readable on dialogs and snackbars. */
    val purpleLight: Color get() = if (dark) purple else purple.copy(alpha = 0.85f)
    /**
     * Error badge: a 12% red fill behind full red text.
     */
    val badgeErrBg: Color get() = red.copy(alpha = 0.12f)
    val badgeErrText: Color get() = red
}

/** Applies the palette for [themeMode] (SYSTEM follows the device) to Material and [LocalAppColors]. */
@Composable
fun CoreMdmTheme(themeMode: ThemeMode, content: @Composable () -> Unit) {
    // SYSTEM is read during composition, so switching the device theme recomposes everything with
    // the other set.
    val dark = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    val c = if (dark) darkAppColors() else lightAppColors()
    // Both branches map the same roles from the set, and background takes the set's navy in either
    // mode. Roles not named here keep each builder's defaults.
    val scheme = if (dark) {
        darkColorScheme(primary = c.cyan, background = c.navy, surface = c.panel,
            onBackground = c.textPrimary, onSurface = c.textPrimary, error = c.red)
    } else {
        lightColorScheme(primary = c.cyan, background = c.navy, surface = c.panel,
            onBackground = c.textPrimary, onSurface = c.textPrimary, error = c.red)
    }
    // LocalAppColors is provided around MaterialTheme, so content sees both the set and the
    // scheme.
    CompositionLocalProvider(LocalAppColors provides c) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
