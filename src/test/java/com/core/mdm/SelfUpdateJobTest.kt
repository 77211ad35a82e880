/*
 * Checks the self-update path from three sides: SelfUpdateService's host check before any
 * download, AppUpdater's version comparison, and SilentInstaller's session whose status
 * PendingIntent reaches InstallerReceiver. The service test polls the shadow for stopSelf because
 * the work finishes off the test's thread. The installer test fetches the PendingIntent the
 * installer created by asking for the same one with FLAG_NO_CREATE, and then fires it as the
 * system would.
 */
package com.core.mdm

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.core.mdm.installer.InstallerReceiver
import com.core.mdm.installer.SelfUpdateService
import com.core.mdm.installer.SilentInstaller
import com.core.mdm.update.AppUpdater
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** SelfUpdateService downloads only from GitHub; SilentInstaller's session reports to InstallerReceiver. */
@RunWith(AndroidJUnit4::class)
class SelfUpdateJobTest {
    /**
     * A getter, so every use reads the current test's Application.
     */
    private val app get() = TestSupport.app

    @Test fun selfUpdateRefusesAHostOffTheAllowlist() {
        // A loopback server on a free port, picked because port 0 is passed.
        val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
        // The scheme becomes https, so only the host separates this URL from an accepted one and
        // the refusal seen is the host check.
        val url = server.url("/app.apk").toString().replace("http:", "https:")
        val service = Robolectric.buildService(SelfUpdateService::class.java,
            Intent().putExtra("url", url).putExtra("version", "9.9")).create().startCommand(0, 1).get()
        // Waits up to 10 s (100 × 100 ms) for the service to stop itself with start id 1.
        for (i in 0 until 100) { if (shadowOf(service).stopSelfId == 1) break; Thread.sleep(100) }
        assertEquals(1, shadowOf(service).stopSelfId)
        // Exactly one log line under the service's tag, ending with the refused host.
        assertTrue(ShadowLog.getLogsForTag("SelfUpdateService").single().msg
            .endsWith("failed: Blocked non-GitHub download host: ${server.hostName}"))
        // No request reached the server: the host is refused before any connection.
        assertEquals(0, server.requestCount)
        server.shutdown()
    }

    /**
     * Compared number by number, not as text: 1.10 beats 1.9. A missing part counts as zero, so
     * 2.0.1 beats 2.0, while 1.2 against 1.2.0 is equal and therefore not newer.
     */
    @Test fun isNewerComparesNumberByNumber() {
        assertTrue(AppUpdater.isNewer("1.10", "1.9"))
        assertTrue(AppUpdater.isNewer("2.0.1", "2.0"))
        assertFalse(AppUpdater.isNewer("1.2", "1.2.0"))
        assertFalse(AppUpdater.isNewer("1.9", "1.10"))
    }

    @Test fun apkGoesToThePackageInstallerAndItsStatusToTheReceiver() {
        // A 64-byte file in the cache's update folder serves as the APK.
        val apk = File(app.cacheDir, "update/update.apk").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) }
        // runBlocking because installApk suspends; the test needs only a successful Result.
        assertTrue(runBlocking { SilentInstaller(app).installApk(apk, "CORE MDM 2.0", selfUpdate = true) }.isSuccess)
        // single() demands exactly one session, and that session is for this app's own package.
        val session = app.packageManager.packageInstaller.allSessions.single()
        assertEquals(app.packageName, session.appPackageName)

        // The system answers on the session's status PendingIntent: without Device Owner it asks the user.
        val status = PendingIntent.getBroadcast(app, session.sessionId,
            Intent(app, InstallerReceiver::class.java).setAction("com.core.mdm.INSTALL_COMPLETE"),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
        // The confirmation intent the system would attach when the user must approve.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // STATUS_PENDING_USER_ACTION with EXTRA_INTENT set; after delivery, the receiver starts
        // that intent.
        status.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        // Delivers the broadcast queued on the main looper.
        TestSupport.idle()
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)

        // A failed uninstall of this MDM is no longer pending.
        UninstallFlag.pending = true
        // An explicit broadcast to the receiver with the uninstall-complete action and a failure
        // status.
        app.sendBroadcast(Intent(app, InstallerReceiver::class.java).setAction(InstallerReceiver.ACTION_UNINSTALL_COMPLETE)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE))
        TestSupport.idle()
        assertFalse(UninstallFlag.pending)
    }
}
