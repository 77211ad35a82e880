package com.core.mdm.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Thin GitHub Releases client over HttpURLConnection. Redirects are followed manually so that
// every hop can be checked against the allowed hosts and keeps the request headers.
object GitHubReleases {

    data class ApkAsset(val tag: String, val name: String, val url: String)

    // Hosts we will ever download from (GitHub plus its asset CDNs). Anything else is refused, so a
    // compromised or rogue Location header cannot redirect the download anywhere outside GitHub.
    private val ALLOWED_HOSTS = setOf(
        "api.github.com",
        "github.com",
        "codeload.github.com",
        "objects.githubusercontent.com",
        "release-assets.githubusercontent.com",
    )

    // Picks an .apk asset from the latest release: the first one matching nameHint, otherwise the
    // first non-debug one; null if there is none.
    suspend fun latestApk(repo: String, nameHint: String? = null): ApkAsset? = withContext(Dispatchers.IO) {
        val text = get("https://api.github.com/repos/$repo/releases/latest")
            .bufferedReader().use { it.readText() }
        val release = JSONObject(text)
        val assets = release.getJSONArray("assets")
        val all = (0 until assets.length()).map { assets.getJSONObject(it) }
        val apks = all.filter { it.getString("name").endsWith(".apk", ignoreCase = true) }
        /**
         * A hint match wins even over a debug build; the non-debug rule applies only when the hint
         * matches nothing.
         */
        val pick = (if (nameHint != null) apks.firstOrNull { it.getString("name").contains(nameHint, true) } else null)
                   ?: apks.firstOrNull { !it.getString("name").contains("debug", true) }
                   ?: return@withContext null
        ApkAsset(release.getString("tag_name"), pick.getString("name"), pick.getString("browser_download_url"))
    }

    // Download an asset to `dest`, following redirects within the allowed hosts.
    suspend fun download(url: String, dest: File): File = withContext(Dispatchers.IO) {
        dest.parentFile?.mkdirs()
        get(url).use { input -> dest.outputStream().use { output -> input.copyTo(output) } }
        dest
    }

    // Read a downloaded APK's package info, including its signing certificates, using the archive API.
    fun archiveInfo(context: Context, apk: File): PackageInfo? {
        // GET_SIGNING_CERTIFICATES only exists from API 28, so older releases fall back to
        // GET_SIGNATURES.
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
                    else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        return context.packageManager.getPackageArchiveInfo(apk.absolutePath, flags)
    }

    // The signing certificates of a parsed APK, as hex strings.
    @Suppress("DEPRECATION")
    fun signatures(info: PackageInfo): Set<String> {
        val sigs: Array<Signature> = if (Build.VERSION.SDK_INT >= 28) {
            info.signingInfo?.apkContentsSigners ?: emptyArray()
        } else {
            info.signatures ?: emptyArray()
        }
        // Returns a set, so signer order and duplicates are ignored, and it is empty when no
        // signing data was read.
        return sigs.map { it.toCharsString() }.toSet()
    }

    fun versionCode(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= 28) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()

    private fun get(start: String): InputStream {
        var url = URL(start)
        // At most six requests per call, so a chain of up to five redirects still succeeds; a
        // sixth redirect ends the loop and reaches the "Too many redirects" error.
        repeat(6) {
            // Every hop, including redirects, must stay inside GitHub. Refusing here also stops a
            // Location header from downgrading to http:// or pointing anywhere else.
            if (url.protocol != "https" || url.host !in ALLOWED_HOSTS) {
                throw IOException("Blocked non-GitHub download host: ${url.host}")
            }
            val conn = (url.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                // Timeouts are in milliseconds: 15 s to connect and 60 s for each blocking read.
                connectTimeout = 15_000
                readTimeout = 60_000
                setRequestProperty("Accept", "application/vnd.github+json, application/octet-stream")
                setRequestProperty("User-Agent", "CoreMDM")
            }
            val code = conn.responseCode
            when {
                // The connection is left open here; callers close the returned stream with use,
                // which releases it.
                code in 200..299 -> return conn.inputStream
                code == 301 || code == 302 || code == 303 || code == 307 || code == 308 -> {
                    // Resolves a relative Location against the current hop's URL, so the host
                    // check at the top of the next pass sees the absolute result.
                    url = URL(url, conn.getHeaderField("Location"))
                    conn.disconnect()
                }
                else -> throw IOException("HTTP $code from ${url.host}").also { conn.disconnect() }
            }
        }
        throw IOException("Too many redirects")
    }
}
