/*
 * Turns a package's icon into a square bitmap sized for the largest place the apps screen draws
 * it.
 */
package com.core.mdm.ui.apps

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.core.graphics.drawable.toBitmap

/** Loads installed apps' icons as bitmaps (AppStatus.icon), drawn by AppIcon. */
object AppIconLoader {

    /** The largest size the apps screen draws an icon at (the sheet's 64dp). */
    private const val ICON_DP = 64

    /**
     * The launcher icon of [packageName], or null when the package is unknown. Apps hidden by the
     * device admin count as uninstalled, so they are looked up with MATCH_UNINSTALLED_PACKAGES.
     */
    fun load(context: Context, packageName: String): Bitmap? = runCatching {
        val pm = context.packageManager
        // 64 dp in pixels, truncated by toInt; at a density of 2.75 that is 176 px.
        val px = (ICON_DP * context.resources.displayMetrics.density).toInt()
        // Any failure, from an unknown package to a drawing error, is caught by runCatching and
        // gives null.
        pm.getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES)
            .loadIcon(pm).toBitmap(px, px)
    }.getOrNull()
}
