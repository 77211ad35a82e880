package com.core.mdm.data

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.UserManager
import com.core.mdm.policy.AppStatus
import com.core.mdm.policy.DevicePolicyHelper
import com.core.mdm.ui.apps.AppIconLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * What the screens read and change on the device, over [DevicePolicyHelper]. Every call runs on
 * the IO dispatcher.
 */
class PolicyRepository private constructor(private val app: Application) {

    val helper = DevicePolicyHelper.getInstance(app)

    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The device's restriction state at one moment; true means the thing is blocked/disabled. */
    data class RestrictionSnapshot(
        val noSafeBoot: Boolean,
        val noFactoryReset: Boolean,
        val noDebuggingFeatures: Boolean,
        val noAddUser: Boolean,
        val noInstallApps: Boolean,
        val noUninstallApps: Boolean,
        val noInstallUnknownSources: Boolean,
        val cameraDisabled: Boolean,
        val screenCaptureDisabled: Boolean,
        val noConfigWifi: Boolean,
        val noConfigMobileNetworks: Boolean,
        val noConfigBluetooth: Boolean,
        val noConfigVpn: Boolean,
        val noNetworkReset: Boolean,
        val disallowConfigPrivateDns: Boolean,
        val noUserSwitch: Boolean,
        val playStoreDisabled: Boolean,
        val browsersDisabled: Boolean,
        val statusBarDisabled: Boolean,
        val noUsbFileTransfer: Boolean,
        val noBluetooth: Boolean,
        val noOutgoingCalls: Boolean,
        val noPhysicalMedia: Boolean,
        val mdmUninstallDisabled: Boolean,
    )

    suspend fun loadRestrictions(): RestrictionSnapshot =
        withContext(Dispatchers.IO) { coroutineScope { loadRestrictionSnapshot(this) } }

    /**
     * Installed apps other than this one, sorted by label. Apps hidden by the admin are kept (they
     * read as uninstalled otherwise); system apps only with [includeSystem].
     */
    suspend fun getInstalledApps(includeSystem: Boolean): List<AppStatus> = withContext(Dispatchers.IO) {
        val pm = app.packageManager
        pm.getInstalledApplications(PackageManager.MATCH_UNINSTALLED_PACKAGES)
            .filter { it.packageName != app.packageName }
            .map { info ->
                AppStatus(
                    packageName = info.packageName,
                    label = info.loadLabel(pm).toString(),
                    isSystem = (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0 &&
                        (info.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0,
                    isHidden = helper.isAppHidden(info.packageName),
                    isSuspended = helper.isAppSuspended(info.packageName),
                    icon = AppIconLoader.load(app, info.packageName),
                )
            }
            .filter { includeSystem || !it.isSystem }
            .sortedBy { it.label.lowercase() }
    }

    suspend fun hideApp(pkg: String): Boolean = io { helper.setAppHidden(pkg, true) }
    suspend fun unhideApp(pkg: String): Boolean = io { helper.setAppHidden(pkg, false) }
    suspend fun suspendApp(pkg: String): Boolean = io { helper.setAppSuspended(pkg, true) }
    suspend fun unsuspendApp(pkg: String): Boolean = io { helper.setAppSuspended(pkg, false) }

    /** Email blocking hides the known email apps. */
    fun isEmailBlocked(): Boolean = prefs.getBoolean(KEY_EMAIL_BLOCKED, false)

    suspend fun setEmailBlocked(blocked: Boolean) = io {
        prefs.edit().putBoolean(KEY_EMAIL_BLOCKED, blocked).apply()
        EMAIL_PACKAGES.forEach { helper.setAppHidden(it, blocked) }
    }

    /** SMS blocking is the DISALLOW_SMS user restriction: no texts can be sent or received. */
    fun isSmsBlocked(): Boolean = helper.hasUserRestriction(UserManager.DISALLOW_SMS)

    suspend fun setSmsBlocked(blocked: Boolean): Boolean =
        io { helper.setUserRestriction(UserManager.DISALLOW_SMS, blocked) }

    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    companion object {
        private const val PREFS = "mdm_policy_repository"
        private const val KEY_EMAIL_BLOCKED = "email_blocked"

        val EMAIL_PACKAGES = listOf(
            "com.google.android.gm", "com.google.android.gm.lite", "com.microsoft.office.outlook",
            "com.samsung.android.email.provider", "com.android.email",
            "com.yahoo.mobile.client.android.mail", "ch.protonmail.android", "me.bluemail.mail"
        )

        @Volatile private var instance: PolicyRepository? = null

        fun getInstance(application: Application): PolicyRepository =
            instance?.takeIf { it.app === application } ?: synchronized(this) {
                instance?.takeIf { it.app === application }
                    ?: PolicyRepository(application).also { instance = it }
            }
    }
}
