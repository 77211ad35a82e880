package com.core.mdm.vpn

/**
 * Supplies the curated blocklists used by the filter engine.
 */
interface BlocklistSource {

    /**
     * All curated lists, keyed by group id.
     */
    fun load(): Map<String, Set<String>>
}
