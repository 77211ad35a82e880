/*
 * Hosts the blocked-link notice as its own screen, showing the link from the launching intent.
 * ThemePrefs.init must run before themeMode is read in setContent. Callers can use hasOtherBrowser
 * to check whether another package handles web links.
 */
package com.core.mdm.browser

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.core.mdm.settings.ThemePrefs
import com.core.mdm.ui.theme.CoreMdmTheme

class BlockedLinkActivity : ComponentActivity() {

    companion object {
        /**
         * Whether another browser on this device can handle web links.
         */
        fun hasOtherBrowser(context: Context): Boolean {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com"))
                .addCategory(Intent.CATEGORY_BROWSABLE)
            // A resolved activity counts only if it belongs to a package other than this app.
            @Suppress("DEPRECATION")
            return context.packageManager.queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY
            ).any { it.activityInfo.packageName != context.packageName }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemePrefs.init(this)
        enableEdgeToEdge()
        // With no data URI this yields an empty string, which BlockedLink treats as no link to
        // show.
        val url = intent?.data?.toString().orEmpty()
        setContent {
            CoreMdmTheme(themeMode = ThemePrefs.themeMode.value) {
                // Tapping OK finishes the activity, returning to whatever launched it.
                BlockedLink(url = url, onClose = { finish() })
            }
        }
    }
}
