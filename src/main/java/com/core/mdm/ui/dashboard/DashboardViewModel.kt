package com.core.mdm.ui.dashboard

import android.app.Application
import android.os.Build
import android.os.UserManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.core.mdm.data.PolicyRepository
import com.core.mdm.firebase.RemotePolicies
import com.core.mdm.org.OrgState
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * What the dashboard and the device policies screen show: the device, its admin rights and every
 * restriction of [PolicyRepository.RestrictionSnapshot] as read back from the device.
 */
data class DashboardUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isAdminActive: Boolean = false,
    val isDeviceOwner: Boolean = false,
    val deviceModel: String = "",
    val androidVersion: String = "",
    val safeBootBlocked: Boolean = false,
    val factoryResetBlocked: Boolean = false,
    val debuggingBlocked: Boolean = false,
    val addUserBlocked: Boolean = false,
    val installAppsBlocked: Boolean = false,
    val uninstallAppsBlocked: Boolean = false,
    val unknownSourcesBlocked: Boolean = false,
    val cameraDisabled: Boolean = false,
    val screenCaptureDisabled: Boolean = false,
    val wifiConfigBlocked: Boolean = false,
    val mobileNetworksBlocked: Boolean = false,
    val bluetoothConfigBlocked: Boolean = false,
    val vpnBlocked: Boolean = false,
    val networkResetBlocked: Boolean = false,
    val privateDnsLocked: Boolean = false,
    val userSwitchBlocked: Boolean = false,
    val playStoreHidden: Boolean = false,
    val browsersHidden: Boolean = false,
    val statusBarDisabled: Boolean = false,
    val usbTransferBlocked: Boolean = false,
    val bluetoothDisabled: Boolean = false,
    val outgoingCallsBlocked: Boolean = false,
    val physicalMediaBlocked: Boolean = false,
    val mdmUninstallProtected: Boolean = false,
    /** Host private DNS points at; empty when it is automatic. */
    val privateDnsHost: String = "",
    val snackbarMessage: String? = null,
)

/**
 * Reads the device state through [PolicyRepository] and changes it through its
 * DevicePolicyHelper. A switch the organization locked is refused with its "Locked by" message;
 * a change the device took is written back to the website.
 */
class DashboardViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = PolicyRepository.getInstance(application)
    private val helper = repository.helper

    private val _state = MutableStateFlow(DashboardUiState())
    val state: StateFlow<DashboardUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch { loadStateInternal(false, null) }
    }

    fun refresh() {
        viewModelScope.launch { loadStateInternal(true, null) }
    }

    /**
     * Reads everything again. [showRefreshing] marks the top-bar refresh as running meanwhile;
     * [message], when given, is shown once the state is in.
     */
    internal suspend fun loadStateInternal(showRefreshing: Boolean, message: String?) {
        if (showRefreshing) _state.update { it.copy(isRefreshing = true) }
        val r = repository.loadRestrictions()
        val (adminActive, deviceOwner, dnsHost) = withContext(Dispatchers.IO) {
            Triple(helper.isAdminActive(), helper.isDeviceOwner(), helper.getPrivateDnsHost().orEmpty())
        }
        _state.update {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                isAdminActive = adminActive,
                isDeviceOwner = deviceOwner,
                deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
                androidVersion = "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
                safeBootBlocked = r.noSafeBoot,
                factoryResetBlocked = r.noFactoryReset,
                debuggingBlocked = r.noDebuggingFeatures,
                addUserBlocked = r.noAddUser,
                installAppsBlocked = r.noInstallApps,
                uninstallAppsBlocked = r.noUninstallApps,
                unknownSourcesBlocked = r.noInstallUnknownSources,
                cameraDisabled = r.cameraDisabled,
                screenCaptureDisabled = r.screenCaptureDisabled,
                wifiConfigBlocked = r.noConfigWifi,
                mobileNetworksBlocked = r.noConfigMobileNetworks,
                bluetoothConfigBlocked = r.noConfigBluetooth,
                vpnBlocked = r.noConfigVpn,
                networkResetBlocked = r.noNetworkReset,
                privateDnsLocked = r.disallowConfigPrivateDns,
                userSwitchBlocked = r.noUserSwitch,
                playStoreHidden = r.playStoreDisabled,
                browsersHidden = r.browsersDisabled,
                statusBarDisabled = r.statusBarDisabled,
                usbTransferBlocked = r.noUsbFileTransfer,
                bluetoothDisabled = r.noBluetooth,
                outgoingCallsBlocked = r.noOutgoingCalls,
                physicalMediaBlocked = r.noPhysicalMedia,
                mdmUninstallProtected = r.mdmUninstallDisabled,
                privateDnsHost = dnsHost,
                snackbarMessage = message ?: it.snackbarMessage,
            )
        }
    }

    fun clearSnackbar() = _state.update { it.copy(snackbarMessage = null) }

    // ── Device actions ──────────────────────────────────────────────────────

    fun lockDevice() = act("Couldn't lock: device admin is not active") { helper.lockNow() }

    fun reboot() = act("Couldn't reboot: needs Device Owner") { helper.reboot() }

    fun wipeDevice() = act("Couldn't wipe the device") { helper.wipeData() }

    fun applyFullLockdown() = act("Some restrictions need Device Owner", "Full lockdown applied") { helper.applyFullLockdown() }

    /** Deletes this device from the account; DeviceRemoval then lifts the policies and uninstalls. */
    fun removeMdm() = RemotePolicies.removeFromAccount(getApplication()) { error ->
        _state.update { it.copy(snackbarMessage = error) }
    }

    /** Signing out shows the login screen. */
    fun signOut() = Firebase.auth.signOut()

    // ── Switches ────────────────────────────────────────────────────────────

    fun setInstallAppsBlocked(blocked: Boolean) {
        restriction("installAppsBlocked", UserManager.DISALLOW_INSTALL_APPS, blocked)
    }

    fun setUninstallAppsBlocked(blocked: Boolean) {
        restriction("uninstallAppsBlocked", UserManager.DISALLOW_UNINSTALL_APPS, blocked)
    }

    fun setUnknownSourcesBlocked(blocked: Boolean) {
        restriction("unknownSourcesBlocked", UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, blocked)
    }

    fun setSafeBootBlocked(blocked: Boolean) {
        restriction("safeBootBlocked", UserManager.DISALLOW_SAFE_BOOT, blocked)
    }

    fun setFactoryResetBlocked(blocked: Boolean) {
        restriction("factoryResetBlocked", UserManager.DISALLOW_FACTORY_RESET, blocked)
    }

    fun setDebuggingBlocked(blocked: Boolean) {
        restriction("debuggingBlocked", UserManager.DISALLOW_DEBUGGING_FEATURES, blocked)
    }

    fun setAddUserBlocked(blocked: Boolean) {
        restriction("addUserBlocked", UserManager.DISALLOW_ADD_USER, blocked)
    }

    fun setUserSwitchBlocked(blocked: Boolean) {
        restriction("userSwitchBlocked", UserManager.DISALLOW_USER_SWITCH, blocked)
    }

    fun setPlayStoreHidden(hidden: Boolean) {
        change("playStoreHidden", hidden) { helper.setPlayStoreHidden(it) }
    }

    fun setBrowsersHidden(hidden: Boolean) {
        change("browsersHidden", hidden) { helper.setBrowsersHidden(it) }
    }

    fun setCameraDisabled(disabled: Boolean) {
        change("cameraDisabled", disabled) { helper.setCameraDisabled(it) }
    }

    fun setScreenCaptureDisabled(disabled: Boolean) {
        change("screenCaptureDisabled", disabled) { helper.setScreenCaptureDisabled(it) }
    }

    // ── Private DNS ─────────────────────────────────────────────────────────

    fun setPrivateDns(host: String) = act("Couldn't set private DNS: needs Device Owner and a reachable host") {
        helper.setPrivateDns(host)
    }

    fun clearPrivateDns() = act("Couldn't clear private DNS: needs Device Owner") { helper.clearPrivateDns() }

    fun setPrivateDnsLocked(locked: Boolean) = act("Couldn't change the lock: needs Device Owner") {
        helper.setUserRestriction(UserManager.DISALLOW_CONFIG_PRIVATE_DNS, locked)
    }

    private fun restriction(key: String, restriction: String, on: Boolean) =
        change(key, on) { helper.setUserRestriction(restriction, it) }

    /**
     * Sets the website key [key] on the device, unless the organization locked it. What the
     * device took is written back; the switch then shows the state read from the device.
     */
    private fun change(key: String, value: Boolean, apply: (Boolean) -> Boolean) {
        if (OrgState.isLocked(key)) {
            _state.update { it.copy(snackbarMessage = OrgState.lockedMessage()) }
            return
        }
        act("Couldn't change this setting: needs Device Owner", onDone = {
            RemotePolicies.record(getApplication(), key, value)
        }) { apply(value) }
    }

    /** Runs a device call off the main thread, reports a refusal, then re-reads the state. */
    private fun act(
        refused: String,
        done: String? = null,
        onDone: () -> Unit = {},
        call: () -> Boolean,
    ) {
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { call() }
            if (ok) onDone()
            loadStateInternal(false, if (ok) done else refused)
        }
    }
}
