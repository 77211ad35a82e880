/*
 * Builds one snapshot of device restriction flags for PolicyRepository. The user restriction
 * bundle is read once, and six helper checks are started concurrently in the caller's scope. The
 * bundle keys are read while those checks run. Each deferred result is awaited just before it is
 * needed, and all values are then passed together into RestrictionSnapshot.
 */
package com.core.mdm.data

import android.os.Build
import android.os.Bundle
import android.os.UserManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * The helper checks run as async children of scope, so they share its dispatcher and cancellation.
 * This function returns only after all six have been awaited, and an exception thrown by any check
 * is rethrown at its await.
 */
internal suspend fun PolicyRepository.loadRestrictionSnapshot(
    scope: CoroutineScope,
): PolicyRepository.RestrictionSnapshot {
    // Read once so that every bundle-based flag below comes from the same Bundle.
    // Bundle.getBoolean returns false for a key the bundle lacks, so an unset restriction reads as
    // allowed.
    val restrictions: Bundle = helper.restrictionBundle
    // All six checks start here, before any await, so they overlap with each other and with the
    // bundle reads instead of running one after another.
    val cameraDisabledDeferred = scope.async { helper.isCameraDisabled() }
    val screenCaptureDisabledDeferred = scope.async { helper.isScreenCaptureDisabled() }
    val playStoreDisabledDeferred = scope.async { helper.isPlayStoreDisabled() }
    val browsersDisabledDeferred = scope.async { helper.areBrowsersDisabled() }
    val statusBarDisabledDeferred = scope.async { helper.isStatusBarDisabled() }
    val mdmUninstallDisabledDeferred = scope.async { helper.isMdmUninstallDisabled() }

    val noSafeBoot = restrictions.getBoolean(UserManager.DISALLOW_SAFE_BOOT)
    val noFactoryReset =
        restrictions.getBoolean(UserManager.DISALLOW_FACTORY_RESET)
    val noDebuggingFeatures =
        restrictions.getBoolean(UserManager.DISALLOW_DEBUGGING_FEATURES)
    val noAddUser =
        restrictions.getBoolean(UserManager.DISALLOW_ADD_USER)
    val noInstallApps =
        restrictions.getBoolean(UserManager.DISALLOW_INSTALL_APPS)
    val noUninstallApps =
        restrictions.getBoolean(UserManager.DISALLOW_UNINSTALL_APPS)
    val noInstallUnknownSources =
        restrictions.getBoolean(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)
    // The order of the awaits only decides where this function suspends. The results do not depend
    // on it, because every check was already started.
    val cameraDisabled = cameraDisabledDeferred.await()
    val screenCaptureDisabled = screenCaptureDisabledDeferred.await()
    val noConfigWifi =
        restrictions.getBoolean(UserManager.DISALLOW_CONFIG_WIFI)
    val noConfigMobileNetworks =
        restrictions.getBoolean(UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS)
    val noConfigBluetooth =
        restrictions.getBoolean(UserManager.DISALLOW_CONFIG_BLUETOOTH)
    val noConfigVpn =
        restrictions.getBoolean(UserManager.DISALLOW_CONFIG_VPN)
    val noNetworkReset =
        restrictions.getBoolean(UserManager.DISALLOW_NETWORK_RESET)
    // The private DNS key is read only when SDK_INT is at least Q. Older releases get false
    // without the bundle being consulted.
    val disallowConfigPrivateDns =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            restrictions.getBoolean(UserManager.DISALLOW_CONFIG_PRIVATE_DNS)
        } else {
            false
        }
    val noUserSwitch =
        restrictions.getBoolean(UserManager.DISALLOW_USER_SWITCH)
    val playStoreDisabled = playStoreDisabledDeferred.await()
    val browsersDisabled = browsersDisabledDeferred.await()
    val statusBarDisabled = statusBarDisabledDeferred.await()
    // This one is gated on P in the same way, with false on earlier releases.
    val noUsbFileTransfer =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            restrictions.getBoolean(UserManager.DISALLOW_USB_FILE_TRANSFER)
        } else {
            false
        }
    val noBluetooth =
        restrictions.getBoolean(UserManager.DISALLOW_BLUETOOTH)
    val noOutgoingCalls =
        restrictions.getBoolean(UserManager.DISALLOW_OUTGOING_CALLS)
    val noPhysicalMedia =
        restrictions.getBoolean(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA)
    // This is the last outstanding check; after this await, none of the started coroutines is
    // still pending.
    val mdmUninstallDisabled = mdmUninstallDisabledDeferred.await()
    return PolicyRepository.RestrictionSnapshot(
        noSafeBoot = noSafeBoot,
        noFactoryReset = noFactoryReset,
        noDebuggingFeatures = noDebuggingFeatures,
        noAddUser = noAddUser,
        noInstallApps = noInstallApps,
        noUninstallApps = noUninstallApps,
        noInstallUnknownSources = noInstallUnknownSources,
        cameraDisabled = cameraDisabled,
        screenCaptureDisabled = screenCaptureDisabled,
        noConfigWifi = noConfigWifi,
        noConfigMobileNetworks = noConfigMobileNetworks,
        noConfigBluetooth = noConfigBluetooth,
        noConfigVpn = noConfigVpn,
        noNetworkReset = noNetworkReset,
        disallowConfigPrivateDns = disallowConfigPrivateDns,
        noUserSwitch = noUserSwitch,
        playStoreDisabled = playStoreDisabled,
        browsersDisabled = browsersDisabled,
        statusBarDisabled = statusBarDisabled,
        noUsbFileTransfer = noUsbFileTransfer,
        noBluetooth = noBluetooth,
        noOutgoingCalls = noOutgoingCalls,
        noPhysicalMedia = noPhysicalMedia,
        mdmUninstallDisabled = mdmUninstallDisabled
    )
}
