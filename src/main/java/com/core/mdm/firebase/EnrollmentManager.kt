package com.core.mdm.firebase

import android.content.Context
import android.provider.Settings
import java.util.UUID

/**
 * Names this phone: its id is the key of its `devices/{id}` Firestore document.
 */
object EnrollmentManager {

    private const val PREFS = "mdm_enrollment"
    private const val KEY_ID = "hardware_id"

    /**
     * The phone's ANDROID_ID, which survives reinstalls signed with the same key. Where the
     * system gives none, a random id is made once and kept in local storage.
     */
    fun getHardwareId(context: Context): String {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }?.let { return it }
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_ID, it).apply() }
    }
}
