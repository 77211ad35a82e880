package com.core.mdm.ui.apps

/**
 * Equality compares both policyKey and label, so matching keys with different labels differ.
 */
data class BlockRule(val policyKey: String, val label: String)
