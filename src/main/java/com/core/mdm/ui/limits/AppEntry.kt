package com.core.mdm.ui.limits

import androidx.compose.runtime.State

/** One app of the inventory (AppInventory.collect): "pkg", "label", "system", "blocked", "hidden". */
typealias AppEntry = Map<String, Any?>

/**
 * Display label of [pkg]. Falls back to the package name while the inventory is not loaded, or
 * when the app is missing or has no string label.
 */
internal fun labelOf(apps: State<List<AppEntry>?>, pkg: String): String =
    apps.value?.firstOrNull { it["pkg"] == pkg }?.get("label") as? String ?: pkg
