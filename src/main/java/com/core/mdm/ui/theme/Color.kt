/*
 * Declares fully opaque colors as top-level constants. Several repeat dark AppColors values
 * exactly, so each copy must be edited separately.
 */
package com.core.mdm.ui.theme

import androidx.compose.ui.graphics.Color

// ─── Raw palette ──
val MdmCyan         = Color(0xFF7FD0F5)
val MdmCyanDim      = Color(0xFF1B4A6E)
val MdmNavy         = Color(0xFF070A14)
/**
 * This color is opaque here, but the dark palette's entry with the same RGB is translucent.
 */
val MdmNavyLight    = Color(0xFF0A101E)
val MdmCard         = Color(0xFF131B2E)
val MdmCardBorder   = Color(0xFF263045)
val MdmGreen        = Color(0xFF4ADE9B)
val MdmRed          = Color(0xFFFF6B7D)
val MdmYellow       = Color(0xFFFFC15E)
val MdmPurple       = Color(0xFF7FE0D0)
val MdmOrange       = Color(0xFFFFA36B)
val MdmTextPrimary  = Color(0xFFEEF1F8)
val MdmTextSecondary = Color(0xFF9AA3B5)
