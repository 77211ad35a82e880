/*
 * Three theme modes, and their declaration order fixes their ordinal values.
 */
package com.core.mdm.ui.theme

enum class ThemeMode { SYSTEM, LIGHT, DARK }
