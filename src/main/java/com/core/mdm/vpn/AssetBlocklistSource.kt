package com.core.mdm.vpn

import android.content.Context
import android.util.Log

/**
 * [BlocklistSource] that reads domain lists bundled under `assets/blocklists/`,
 * one file per group (`<group>.txt`).
 *
 * Format: one domain per line. `#` starts a comment (whole-line or trailing).
 * Blank lines ignored. Domains are lowercased.
 */
class AssetBlocklistSource(private val context: Context) : BlocklistSource {

    override fun load(): Map<String, Set<String>> {
        val files = context.assets.list(DIR)?.filter { it.endsWith(".txt") }?.sorted().orEmpty()
        val result = LinkedHashMap<String, Set<String>>()
        for (file in files) {
            val domains = context.assets.open("$DIR/$file").bufferedReader().use { reader ->
                reader.lineSequence()
                    .map { it.substringBefore('#').trim().lowercase() }
                    .filter { it.isNotEmpty() }
                    .toHashSet()
            }
            result[file.removeSuffix(".txt")] = domains
        }
        Log.i(TAG, "Loaded ${result.size} groups, ${result.values.sumOf { it.size }} entries")
        return result
    }

    companion object {
        private const val TAG = "AssetBlocklistSource"
        private const val DIR = "blocklists"
    }
}
