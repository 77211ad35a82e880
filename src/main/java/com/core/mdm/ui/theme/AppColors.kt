/*
 * Builds the dark and light AppColors palettes from positional Color values and a trailing flag,
 * which is true for dark and false for light. The dark palette is also the composition-local
 * default. The arguments are positional, so their order must match the AppColors constructor
 * parameters exactly.
 */
package com.core.mdm.ui.theme

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

// ── Dark palette ─────────────────────────────────────────────────────────────

fun darkAppColors() = AppColors(
    Color(0xFF7FD0F5),
    Color(0x4D2E9AE6),
    Color(0xFF070A14),
    Color(0xB30A101E),
    Color(0x12FFFFFF),
    Color(0x1FFFFFFF),
    Color(0xFF131B2E),
    Color(0xFF4ADE9B),
    Color(0xFFFF6B7D),
    Color(0xFFFFC15E),
    Color(0xFF7FE0D0),
    Color(0xFFFFA36B),
    Color(0xFFEEF1F8),
    Color(0x9EE2E8F5),
    Color(0xFF2E9AE6),
    Color(0xFF2FD39A),
    Color(0xFF1F7FD6),
    Color(0xFF1FB58F),
    true,
)

// ── Light palette ─────────────────────────────────────────────────────────────

fun lightAppColors() = AppColors(
    Color(0xFF1F7FD6),
    Color(0x331F7FD6),
    Color(0xFFF1F5FA),
    Color(0xCCFFFFFF),
    Color(0xB3FFFFFF),
    Color(0x1A0D1B2A),
    Color(0xFFFFFFFF),
    Color(0xFF16A36A),
    Color(0xFFE5485C),
    Color(0xFFC98A12),
    Color(0xFF14A38B),
    Color(0xFFE0692E),
    Color(0xFF0D1B2A),
    Color(0xFF5A6A80),
    Color(0xFF1F7FD6),
    Color(0xFF1FB58F),
    Color(0xFF1F7FD6),
    Color(0xFF1FB58F),
    false,
)

/**
 * A composable that reads this without an enclosing CompositionLocalProvider gets a dark palette
 * built by this lambda. A value that is provided replaces it.
 */
val LocalAppColors = compositionLocalOf { darkAppColors() }
