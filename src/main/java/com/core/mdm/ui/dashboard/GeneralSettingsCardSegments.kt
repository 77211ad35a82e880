/*
 * Fills a single-choice segmented row with Auto, Light and Dark buttons for the three theme modes.
 * Each click stores its mode through ThemePrefs.setTheme. The highlighted button is computed from
 * the observed themeMode state, not from the click itself. Colors come from the passed AppColors:
 * cyan tints for the active segment, and card and secondary-text tones for the others.
 */
package com.core.mdm.ui.dashboard

import android.content.Context
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.core.mdm.settings.ThemePrefs
import com.core.mdm.ui.theme.AppColors
import com.core.mdm.ui.theme.ThemeMode

// One segment per theme mode; selecting a segment stores that mode.
internal class GeneralSettingsCardSegments(
    private val c: AppColors,
    private val themeMode: State<ThemeMode>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: SingleChoiceSegmentedButtonRowScope) {
        val modes = listOf(ThemeMode.SYSTEM to "Auto", ThemeMode.LIGHT to "Light", ThemeMode.DARK to "Dark")
        // The index and the list size let itemShape pick the corners. For example, index 0 of 3
        // gets the rounded start edge, index 2 of 3 gets the rounded end edge, and index 1 stays
        // square.
        modes.forEachIndexed { index, (mode, label) ->
            with(scope) {
                SegmentedButton(
                    selected = themeMode.value == mode,
                    onClick = { ThemePrefs.setTheme(context, mode) },
                    shape = SegmentedButtonDefaults.itemShape(index = index, count = modes.size),
                    colors = SegmentedButtonDefaults.colors(
                        activeContainerColor = c.cyan.copy(alpha = 0.15f),
                        activeContentColor = c.cyan,
                        activeBorderColor = c.cyan.copy(alpha = 0.6f),
                        inactiveContainerColor = c.card,
                        inactiveContentColor = c.textSecondary,
                        inactiveBorderColor = c.cardBorder,
                    ),
                    icon = ComposableSingletonsDashboardScreenKt.noSegmentIcon,
                    label = { GeneralSettingsCardLabel(label)() },
                )
            }
        }
    }
}
