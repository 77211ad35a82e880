package com.core.mdm.firebase

/**
 * One device of the signed-in account, as listed on the Remote Control screen.
 *
 * [id] is the device's document id (its hardware id); [alarmOn] is true while the device has
 * been told to sound its alarm.
 */
data class DeviceInfo(
    val id: String,
    val name: String,
    val model: String,
    val alarmOn: Boolean,
)
