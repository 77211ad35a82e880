/*
 * Holds the theme choice in a StateFlow that screens collect, backed by one preferences entry that
 * stores the enum's name. Until init runs, the flow holds SYSTEM. setTheme updates the flow first
 * and then writes the entry asynchronously.
 */
package com.core.mdm.settings

import android.content.Context
import com.core.mdm.ui.theme.ThemeMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The chosen theme (Auto/Light/Dark), kept in local storage and observed by every screen. */
object ThemePrefs {

    private const val PREFS = "mdm_theme"
    private const val KEY_MODE = "mode"

    private val _themeMode = MutableStateFlow(ThemeMode.SYSTEM)
    val themeMode: StateFlow<ThemeMode> = _themeMode

    /** Loads the stored mode; an unknown or missing value means SYSTEM. */
    fun init(context: Context) {
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_MODE, null)
        // Matching on the name means a stored value that no longer names a constant falls back to
        // SYSTEM.
        _themeMode.value = ThemeMode.entries.firstOrNull { it.name == stored } ?: ThemeMode.SYSTEM
    }

    fun setTheme(context: Context, mode: ThemeMode) {
        _themeMode.value = mode
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_MODE, mode.name).apply()
    }
}
