package com.core.mdm.policy

import android.content.Context

/**
 * Lightweight surface over DevicePolicyHelper's Lock Task allowlist.
 */
class KioskModeManager(context: Context) {

    private val helper = DevicePolicyHelper.getInstance(context)

    /** True if this app is the device owner — a prerequisite for kiosk mode. */
    fun isDeviceOwner(): Boolean = helper.isDeviceOwner()

    /** Replaces the kiosk app allowlist. Returns false if not device owner. */
    fun setAllowedPackages(packages: List<String>): Boolean {
        if (!helper.isDeviceOwner()) return false
        // Replaces the whole list, so an empty list has the same effect as disable().
        helper.setLockTaskPackages(packages.toTypedArray())
        return true
    }

    /** The current kiosk app allowlist. */
    fun getAllowedPackages(): List<String> = runCatching {
        // Any read error yields an empty list, so isEnabled() then reports false.
        helper.dpm.getLockTaskPackages(helper.admin).toList()
    }.getOrDefault(emptyList())

    /** True if kiosk mode is currently configured (any packages allowlisted). */
    fun isEnabled(): Boolean = getAllowedPackages().isNotEmpty()

    /** Clears the kiosk allowlist, exiting kiosk mode. Returns false if not device owner. */
    fun disable(): Boolean {
        if (!helper.isDeviceOwner()) return false
        helper.setLockTaskPackages(emptyArray())
        return true
    }
}
