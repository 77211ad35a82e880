package com.core.mdm.ui.apps

/**
 * Equality compares both policyKey and label, so matching keys with different labels differ.
 */
data class BlockRule(val policyKey: String, val label: String) {
    /** Why the app is kept off this phone, shown in its sheet in place of its own status. */
    val reason: String get() = "Blocked by the \"$label\" setting"
}
