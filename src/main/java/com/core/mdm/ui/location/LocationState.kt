/*
 * Immutable snapshot of permission and tracking-service flags, each defaulting to false.
 */
package com.core.mdm.ui.location

data class LocationState(
    val locationPermission: Boolean = false,
    val usageStatsPermission: Boolean = false,
    val trackingServiceRunning: Boolean = false,
)
