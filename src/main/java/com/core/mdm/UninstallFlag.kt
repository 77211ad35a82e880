package com.core.mdm

/**
 * Marks that an uninstall is on its way.
 */
object UninstallFlag {
    /**
     * Volatile so a write on one thread is visible to readers on others.
     */
    @Volatile var pending = false
}
