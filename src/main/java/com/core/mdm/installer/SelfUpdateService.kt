package com.core.mdm.installer

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.core.mdm.update.GitHubReleases
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Downloads a new build of this app, checks it is really ours and newer (same package, same
 * signing certificates, higher versionCode), then installs it with [SilentInstaller]. The
 * outcome arrives at [InstallerReceiver].
 */
class SelfUpdateService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val url = intent?.getStringExtra(EXTRA_URL)
        if (url.isNullOrEmpty()) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val version = intent.getStringExtra(EXTRA_VERSION).orEmpty()
        scope.launch {
            runCatching { update(url, version) }
                .onFailure { Log.w(TAG, "Update to $version failed: ${it.message}") }
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    private suspend fun update(url: String, version: String) {
        val apk = GitHubReleases.download(url, File(cacheDir, "update/update.apk"))
        val archive = GitHubReleases.archiveInfo(this, apk) ?: error("Not an APK")
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
                    else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val installed = packageManager.getPackageInfo(packageName, flags)
        check(archive.packageName == packageName) { "Package ${archive.packageName} is not this app" }
        val signers = GitHubReleases.signatures(archive)
        check(signers.isNotEmpty() && signers == GitHubReleases.signatures(installed)) { "Signature mismatch" }
        check(GitHubReleases.versionCode(archive) > GitHubReleases.versionCode(installed)) { "Not newer" }
        SilentInstaller(this).installApk(apk, "CORE MDM $version", selfUpdate = true).getOrThrow()
        Log.i(TAG, "Update to $version handed to the installer")
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "SelfUpdateService"
        private const val EXTRA_URL = "url"
        private const val EXTRA_VERSION = "version"

        /** Starts the update from [url]; [version] names the release in logs and the install label. */
        fun start(context: Context, url: String, version: String) {
            context.startService(
                Intent(context, SelfUpdateService::class.java)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_VERSION, version)
            )
        }
    }
}
