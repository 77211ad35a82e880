/*
 * Holds KioskUiState in a StateFlow. Apart from the snackbar, the state changes only through
 * reload, which reads the lock task mode from ActivityManager and the allowlist from
 * KioskModeManager. Allowlist edits always start from the manager's current list, not the state
 * copy, and are deduplicated before saving. Starting and stopping lock task needs the caller's
 * Activity, because startLockTask and stopLockTask are Activity methods.
 */
package com.core.mdm.ui.kiosk

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.core.mdm.policy.KioskModeManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * isEnabled tells whether lock task mode is running; allowedPackages is the lock task allowlist.
 * A null snackbar shows no message.
 */
data class KioskUiState(
    val isEnabled: Boolean = false,
    val allowedPackages: List<String> = emptyList(),
    val snackbar: String? = null,
)

/**
 * ViewModel for the kiosk screen: starts and stops lock task mode and edits the allowlist through
 * KioskModeManager (DevicePolicyManager.setLockTaskPackages).
 */
class KioskViewModel(application: Application) : AndroidViewModel(application) {

    private val kiosk = KioskModeManager(application)

    private val _state = MutableStateFlow(KioskUiState())
    val state: StateFlow<KioskUiState> = _state.asStateFlow()

    init { reload() }

    private fun reload() = _state.update {
        it.copy(isEnabled = lockTaskActive(), allowedPackages = kiosk.getAllowedPackages())
    }

    /**
     * Adding a package that is already listed gives the same list after distinct(). Removing an
     * absent one changes nothing, but both still save and show the success text.
     */
    fun addPackage(pkg: String) =
        setAllowlist(kiosk.getAllowedPackages() + pkg, "$pkg can run in kiosk mode")

    fun removePackage(pkg: String) =
        setAllowlist(kiosk.getAllowedPackages() - pkg, "$pkg removed")

    /**
     * reload runs first, so the list shows whatever the manager now returns. A false result shows
     * the device-owner message instead of done.
     */
    private fun setAllowlist(packages: List<String>, done: String) {
        val ok = kiosk.setAllowedPackages(packages.distinct())
        reload()
        toast(if (ok) done else "Kiosk mode needs device owner rights")
    }

    /** Stops lock task mode while it runs, otherwise starts it on [activity]. */
    fun toggleLockTask(activity: Activity) {
        if (lockTaskActive()) {
            activity.stopLockTask()
            reload()
            toast("Lock task mode stopped")
            return
        }
        // This app must be on the allowlist for a full lock; without it Android only pins the
        // screen, which the user can leave.
        val own = activity.packageName
        // The allowlist is written only when the manager reports device owner rights; otherwise
        // startLockTask runs with the list as it is.
        if (kiosk.isDeviceOwner() && own !in kiosk.getAllowedPackages()) {
            kiosk.setAllowedPackages(kiosk.getAllowedPackages() + own)
        }
        activity.startLockTask()
        reload()
        toast("Lock task mode started")
    }

    fun clearSnackbar() = _state.update { it.copy(snackbar = null) }

    private fun toast(msg: String) = _state.update { it.copy(snackbar = msg) }

    /**
     * Any mode other than NONE counts as active, so screen pinning (LOCK_TASK_MODE_PINNED) also
     * makes the toggle stop it.
     */
    private fun lockTaskActive(): Boolean =
        (getApplication<Application>().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
}
