package com.core.mdm.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.core.mdm.settings.ThemePrefs
import com.core.mdm.ui.theme.CoreMdmTheme

// Shared composable content for the main activity: the app root wrapped in the theme chosen in ThemePrefs.
internal object ComposableSingletonsMainActivity {
    /**
     * Kept as one value so themedAppRoot hands the same content to the theme.
     */
    val appRoot: @Composable () -> Unit = {
        AppRoot()
    }

    /**
     * Collecting as state re-runs this block, and re-themes the root, whenever themeMode changes.
     */
    val themedAppRoot: @Composable () -> Unit = {
        val themeMode = ThemePrefs.themeMode.collectAsState()
        CoreMdmTheme(themeMode.value, appRoot)
    }
}
