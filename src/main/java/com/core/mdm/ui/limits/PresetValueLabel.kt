/*
 * Displays a preset integer as plain text, using Text's default style.
 */
package com.core.mdm.ui.limits

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class PresetValueLabel(private val preset: Int) {
    @Composable
    operator fun invoke() {
        Text(preset.toString())
    }
}
