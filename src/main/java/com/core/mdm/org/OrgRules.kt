package com.core.mdm.org

/**
 * Organization Overrides — enforcement des règles posées par les admins
 * organisation sur chaque policy (mode "locked"/"default" + value).
 *
 * Les règles sont combinées aux politiques :
 *  - mode "locked"  → la valeur de l'org remplace TOUJOURS celle de la
 *    policy (flag booléen), ou ajoute la section dans `blockedSections`;
 *  - mode "locked"  + value=false → la section est RETIRÉE de
 *    `blockedSections` (déblocage forcé) ;
 *  - mode "default" → la valeur de l'org s'applique uniquement si la
 *    policy ne définit PAS le champ.
 *
 * Le canal pseudo-champ `section:<id>` pilote l'appartenance à
 * `blockedSections`.
 */
object OrgRules {

    /** Pseudo-champ pour le niveau section. */
    const val SECTION_PREFIX = "section:"

    const val KEY_SECTIONS_ALLOWED = "sectionsAllowed"
    const val KEY_BLOCKED_SECTIONS = "blockedSections"

    const val LOCKED = "locked"
    const val DEFAULT = "default"

    data class Rule(val mode: String, val value: Boolean)

    /** Parse les overrides ({ field → {mode, value} }). */
    fun parse(raw: Map<*, *>?): Map<String, Rule> {
        /**
         * A null map yields no rules rather than an error.
         */
        if (raw == null) return emptyMap()
        return raw.mapNotNull { (key, cfg) ->
            val field = key as? String ?: return@mapNotNull null
            val m = cfg as? Map<*, *> ?: return@mapNotNull null
            val mode = m["mode"] as? String ?: return@mapNotNull null
            if (mode != LOCKED && mode != DEFAULT) return@mapNotNull null
            // Entries with a non-string key, a non-map config or an unknown mode are dropped. The
            // value is true only when "value" is exactly Boolean true, so a missing value or the
            // string "true" gives false.
            field to Rule(mode, m["value"] == true)
        }.toMap()
    }

    /**
     * Applique les règles sur un map de politiques. Ne mute pas le
     * map reçu — retourne une copie enrichie.
     */
    fun merge(policies: Map<String, Any?>, rules: Map<String, Rule>): Map<String, Any?> {
        // With no rules, the same map instance is returned rather than a copy.
        if (rules.isEmpty()) return policies
        val out = policies.toMutableMap()
        // Non-string entries in the existing lists are ignored, so they vanish once
        // blockedSections is rewritten.
        val blocked = stringList(policies[KEY_BLOCKED_SECTIONS]).toMutableSet()
        val allowed = stringList(policies[KEY_SECTIONS_ALLOWED]).toSet()
        var blockedDirty = false

        rules.forEach { (field, rule) ->
            if (field.startsWith(SECTION_PREFIX)) {
                // For example, "section:camera" targets the section "camera".
                val section = field.removePrefix(SECTION_PREFIX)
                when {
                    // Forcé bloqué.
                    rule.mode == LOCKED && rule.value -> blocked.add(section)
                    // Forcé débloqué.
                    rule.mode == LOCKED -> blocked.remove(section)
                    // Par défaut → bloqué, s'il n'y a pas une liste allowed qui prime.
                    rule.mode == DEFAULT && rule.value &&
                        section !in allowed -> blocked.add(section)
                }
                // Set even when the rule changed nothing, so any section rule rewrites
                // blockedSections as a list.
                blockedDirty = true
                return@forEach
            }
            when {
                rule.mode == LOCKED -> out[field] = rule.value
                // This checks the received map, so a key present with a null value counts as
                // defined and keeps its null.
                rule.mode == DEFAULT && !policies.containsKey(field) -> out[field] = rule.value
            }
        }
        if (blockedDirty) out[KEY_BLOCKED_SECTIONS] = blocked.toList()
        return out
    }

    /** La clé est-elle verrouillée par l'organisation ? */
    fun isLocked(rules: Map<String, Rule>, key: String): Boolean =
        rules[key]?.mode == LOCKED

    /**
     * For example, "camera" becomes "section:camera", which merge treats as a section rule.
     */
    fun sectionKey(id: String): String = "$SECTION_PREFIX$id"

    private fun stringList(v: Any?): List<String> =
        (v as? List<*>)?.filterIsInstance<String>() ?: emptyList()
}
