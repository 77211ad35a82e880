package com.core.mdm.installer

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Installs or uninstalls APKs silently.
 *
 * Silent installation only succeeds when the app is:
 *  - A Device Owner (set via `adb shell dpm set-device-owner`), or
 *  - A system-app (platform-signed APK in /system/priv-app/)
 */
class SilentInstaller(private val context: Context) {

    private val installer = context.packageManager.packageInstaller

    /**
     * Write the APK to a PackageInstaller session and commit.
     * [selfUpdate] should be true only when replacing the agent itself.
     */
    suspend fun installApk(
        apkFile: File,
        label: String            = apkFile.name,
        selfUpdate: Boolean      = false
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Exceptions from session setup or I/O come back as a failed Result instead of being
        // thrown.
        runCatching<Unit> {
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            ).also { p ->
                if (selfUpdate) {
                    // Target the agent's own package for a self-update
                    p.setAppPackageName(context.packageName)
                    // setInstallReason exists only from API 26.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        p.setInstallReason(
                            PackageManager.INSTALL_REASON_POLICY
                        )
                    }
                }
            }

            val sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                try {
                    // Write the APK bytes into the session
                    FileInputStream(apkFile).use { fis ->
                        session.openWrite(apkFile.name, 0, apkFile.length()).use { fos ->
                            fis.copyTo(fos)
                            // Flush the written bytes to storage before commit so the installer never
                            // reads a partial APK.
                            session.fsync(fos)
                        }
                    }
                    // Commit triggers the install
                    session.commit(buildPendingIntent(sessionId, label, "com.core.mdm.INSTALL_COMPLETE"))
                } catch (e: Exception) {
                    // A failed copy or commit abandons the session, so none is left behind.
                    session.abandon()
                    throw e
                }
            }
            // Commit is asynchronous, so reaching here means only that the session was submitted;
            // the outcome arrives at InstallerReceiver.
            Log.i("SilentInstaller", "Session $sessionId committed for ${apkFile.name}")
        }
    }

    /**
     * Uninstall a package silently (Device Owner / system-app required).
     */
    suspend fun uninstallPackage(packageName: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching<Unit> {
                val intent = Intent(context, InstallerReceiver::class.java).apply {
                    action = "com.core.mdm.UNINSTALL_COMPLETE"
                }
                // The request code is the package name's hash, so two packages with equal hashes
                // share one PendingIntent.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    packageName.hashCode(),
                    intent,
                    MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                // This returns once the request is queued; the result arrives later as
                // UNINSTALL_COMPLETE.
                installer.uninstall(packageName, pendingIntent.intentSender)
                Log.i("SilentInstaller", "Uninstall requested: $packageName")
            }
        }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    private fun buildPendingIntent(
        sessionId: Int,
        label: String,
        action: String
    ): IntentSender {
        val intent = Intent(context, InstallerReceiver::class.java).apply {
            this.action = action
            putExtra("install_label", label)
        }
        // The session id is the request code, so concurrent installs get distinct PendingIntents
        // and FLAG_UPDATE_CURRENT cannot overwrite another session's label. It is mutable so the
        // installer can add its status extras.
        return PendingIntent.getBroadcast(
            context,
            sessionId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or MUTABLE
        ).intentSender
    }
}
