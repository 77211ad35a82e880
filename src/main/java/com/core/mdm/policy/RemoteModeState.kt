/*
 * Holds one boolean in a StateFlow mirrored in shared preferences: init copies the stored value
 * into the flow, and set writes preferences first, then the flow.
 */
package com.core.mdm.policy

import android.content.Context
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Process-wide "remote-only mode" flag, persisted in shared preferences. */
object RemoteModeState {
    private const val PREFS = "mdm_remote_mode"
    private const val KEY = "remote_only"

    private val _remoteOnly = MutableStateFlow(false)
    val remoteOnly: StateFlow<Boolean> = _remoteOnly

    /** Load the persisted flag. */
    fun init(context: Context) {
        _remoteOnly.value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY, false)
    }

    fun set(context: Context, enabled: Boolean) {
        // Until init has run the flow reads false, so set(false) returns here without clearing a
        // stored true.
        if (_remoteOnly.value == enabled) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            putBoolean(KEY, enabled)
        }
        _remoteOnly.value = enabled
    }
}
