/*
 * Robolectric tests of what runs without the UI: the periodic policy_enforcement work, the boot
 * and alarm receivers, the device admin callbacks and the grants made at start. AppStateRule
 * starts each test signed out. restartApp re-runs MdmApplication.onCreate on a test WorkManager to
 * act as a fresh process start. Results are read from shadowed DevicePolicyManager,
 * PackageInstaller and AlarmManager state, and from the Firestore device document keyed by the
 * hardware id.
 */
package com.core.mdm

import android.Manifest
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.core.mdm.apps.install
import com.core.mdm.apps.suspended
import com.core.mdm.apps.usageAccess
import com.core.mdm.apps.usedToday
import com.core.mdm.apps.wallClock
import com.core.mdm.firebase.DeviceRegistry
import com.core.mdm.firebase.EnrollmentManager
import com.core.mdm.firebase.RemotePolicies
import com.core.mdm.policy.PolicyEvents
import com.core.mdm.policy.ScheduledLockdownManager
import com.core.mdm.policy.ScreenTimeScheduler
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowUsageStatsManager

/** PolicyEnforcementWorker, the lockdown and boot alarms, MdmDeviceAdmin, NotificationAccess at start. */
@RunWith(AndroidJUnit4::class)
class BackgroundJobsTest {
    @get:Rule val state = AppStateRule(signedIn = false)
    private val app get() = TestSupport.app
    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)!!
    private val admin get() = ComponentName(app, MdmDeviceAdmin::class.java)

    /** The process starts again, now with the admin set, on the test WorkManager. */
    private fun restartApp() {
        // The test WorkManager must exist before onCreate, so the periodic work enqueued at start
        // lands on the test driver and can be forced later.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        (app as MdmApplication).onCreate()
    }

    private fun deviceDoc() = Firebase.firestore.collection("devices").document(EnrollmentManager.getHardwareId(app))

    private fun waitUntil(done: () -> Boolean) {
        // Gives up after 200 rounds of idle plus 50 ms. The final assert re-checks once more, so a
        // timeout fails the test instead of passing silently.
        for (i in 0 until 200) { TestSupport.idle(); if (done()) return; Thread.sleep(50) }
        assertTrue(done())
    }

    /**
     * The first run has an active admin but no device owner, and uninstall stays unblocked. Once
     * the app is device owner, forcing the next period makes the worker block uninstall.
     */
    @Test fun workerReappliesBaselineAndChecksForUpdates() {
        shadowOf(dpm).setActiveAdmin(admin)
        restartApp()
        val updater = app.getSharedPreferences("mdm_updater", 0)
        fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("policy_enforcement").get().single()
        // The first run: the update check ran and stopped (silent updates need Device Owner).
        waitUntil { updater.getLong("last_check", 0) > 0 && work().state == WorkInfo.State.ENQUEUED }
        val lastCheck = updater.getLong("last_check", 0)
        assertFalse(dpm.isUninstallBlocked(admin, app.packageName))

        shadowOf(dpm).setDeviceOwner(admin)
        // setPeriodDelayMet runs the same unique periodic work again without waiting for its
        // interval.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(work().id)
        waitUntil { dpm.isUninstallBlocked(admin, app.packageName) }
        // Throttled to 6 h: no second update check.
        assertEquals(lastCheck, updater.getLong("last_check", 0))
    }

    /** From the worker of a new process: limits paused and released, new installs swept. */
    @Test fun workerEnforcesTimeLimitsAndSweepsInstalls() {
        // With limits of 15 set below, a.game at 10 stays free and a.notes at 20 is over, which
        // gives the expected false, true.
        wallClock()
        usageAccess(true)
        TestSupport.makeDeviceOwner()
        TestSupport.signIn()
        install("a.game", "Game")
        install("a.notes", "Notes")
        usedToday("a.game", 10)
        usedToday("a.notes", 20)
        val installer = shadowOf(app.packageManager.packageInstaller)
        // The install time a minute ahead puts the package after the install fence. The installer
        // from another store is not on the allowlist set below, so the sweep targets it.
        fun sideload(pkg: String) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg; firstInstallTime = System.currentTimeMillis() + 60_000
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
            })
            shadowOf(app.packageManager).setInstallSourceInfo(pkg, "a.otherstore", "a.otherstore")
        }
        sideload("a.early")  // removed by the sweep the console's change starts, which ends before the next
        deviceDoc().update(mapOf("policies.appTimeLimits" to mapOf("a.game" to 15, "a.notes" to 15),
            "policies.installerAllowlistOn" to true, "policies.allowedInstallers" to listOf("com.android.vending")))
        TestSupport.idle()
        waitUntil { installer.getLastUninstalledStatusReceiver("a.early") != null }
        assertEquals(listOf(false, true), listOf("a.game", "a.notes").map(::suspended))

        // The next day's counts: the game ran over its limit. Another app came from another store.
        ShadowUsageStatsManager.reset()
        usedToday("a.game", 20)
        sideload("a.sideloaded")
        restartApp()
        waitUntil { installer.getLastUninstalledStatusReceiver("a.sideloaded") != null && suspended("a.game") }
        assertFalse(suspended("a.notes"))
        // The sideloaded package is both uninstall-requested and hidden.
        assertTrue(dpm.isApplicationHidden(admin, "a.sideloaded"))

        // Another new process: the stored limits coming back in its first snapshot are no console change.
        val events = mutableListOf<Unit>()
        // Dispatchers.Unconfined starts the collector at once in the launching thread, so an
        // emission during the restart is caught before cancel.
        val collector = CoroutineScope(Dispatchers.Unconfined).launch {
            PolicyEvents.remoteChanges.collect { events += it }
        }
        DeviceRegistry.stop()
        restartApp()
        // A limit set before the first snapshot keeps the stored others.
        RemotePolicies.setTimeLimit(app, "a.chat", 5)
        TestSupport.idle()
        collector.cancel()
        // No emission means the stored limits in the first snapshot were not taken as a console
        // change. The document still holds both earlier limits plus the new one.
        assertEquals(emptyList<Unit>(), events)
        assertEquals(mapOf("a.game" to 15L, "a.notes" to 15L, "a.chat" to 5L), deviceDoc().get().result.get("policies.appTimeLimits"))
    }

    /** Started by the system (boot), signed in, no activity: the console's change is enforced. */
    @Test fun bootStartedProcessEnforcesTheConsolesChange() {
        TestSupport.makeDeviceOwner()
        TestSupport.signIn()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.game" })
        // Only the boot broadcast starts the app's work here, with no activity launched. The later
        // document update must still reach the hidden-package policy.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        TestSupport.idle()
        deviceDoc().update("policies.hiddenPackages", listOf("com.example.game"))
        TestSupport.idle()
        assertTrue(dpm.isApplicationHidden(admin, "com.example.game"))
    }

    @Test fun lockdownAlarmsLockAndBootReschedulesScreenTime() {
        TestSupport.makeDeviceOwner()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Reads the intent saved in each alarm's PendingIntent, so alarms are compared by action
        // alone.
        fun action(alarm: ShadowAlarmManager.ScheduledAlarm) = shadowOf(alarm.operation).savedIntent.action
        fun actions() = alarms.scheduledAlarms.map(::action).toSet()

        // Both window edges get an alarm in the future. Firing the lock alarm locks the keyguard,
        // and a lock alarm is scheduled again for the next day.
        ScheduledLockdownManager.schedule(app, "00:00", "23:59")
        assertEquals(setOf(ScheduledLockdownManager.ACTION_LOCK, ScheduledLockdownManager.ACTION_UNLOCK), actions())
        assertTrue(alarms.scheduledAlarms.all { it.triggerAtMs > System.currentTimeMillis() })
        alarms.fireAlarm(alarms.scheduledAlarms.single { action(it) == ScheduledLockdownManager.ACTION_LOCK })
        TestSupport.idle()
        assertTrue(app.getSystemService(KeyguardManager::class.java)!!.isDeviceLocked)
        assertTrue(ScheduledLockdownManager.ACTION_LOCK in actions())  // again the next day
        ScheduledLockdownManager.cancel(app)
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // Screen time is saved as on from 07:00 to 21:00. After the boot broadcast, exactly its
        // lock and unlock alarms are scheduled, since the lockdown alarms were cancelled above.
        ScreenTimeScheduler.save(app, true, "07:00", "21:00")
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        TestSupport.idle()
        assertEquals(setOf(ScreenTimeScheduler.ACTION_LOCK, ScreenTimeScheduler.ACTION_UNLOCK), actions())
    }

    @Test fun adminCallbacksAndOwnerStart() {
        TestSupport.makeDeviceOwner()
        // The enable broadcast addressed to the admin component makes the admin block uninstall of
        // the app.
        app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin))
        TestSupport.idle()
        assertTrue(dpm.isUninstallBlocked(admin, app.packageName))

        // An ordered broadcast with a final receiver, which reads the warning the admin placed in
        // the result extras. Null means no warning was set.
        fun disableWarning(): CharSequence? {
            var warning: CharSequence? = null
            app.sendOrderedBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED).setComponent(admin), null,
                object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        warning = getResultExtras(true).getCharSequence(DeviceAdminReceiver.EXTRA_DISABLE_WARNING)
                    }
                }, null, 0, null, null)
            TestSupport.idle()
            return warning
        }
        assertNotNull(disableWarning())
        // With UninstallFlag.pending set, the admin gives no warning. The flag is cleared again
        // before the restart.
        UninstallFlag.pending = true
        assertNull(disableWarning())
        UninstallFlag.pending = false

        // On a fresh start as device owner, the app grants itself POST_NOTIFICATIONS through the
        // policy manager.
        restartApp()
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
            dpm.getPermissionGrantState(admin, app.packageName, Manifest.permission.POST_NOTIFICATIONS))
    }
}
