/*
 * Tests the installer allowlist sweep end to end. Three packages are installed with chosen
 * installers and install times, and the device document then turns the allowlist on with a single
 * allowed installer. The test polls for the first uninstall request and checks which packages were
 * hidden and uninstalled. AppStateRule wraps the compose rule, so device-owner state exists before
 * MainActivity starts.
 */
package com.core.mdm

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.core.mdm.firebase.EnrollmentManager
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The device document turns the installer allowlist on; the sweep hides and uninstalls offenders. */
@RunWith(AndroidJUnit4::class)
class InstallGuardJobTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(AppStateRule(deviceOwner = true)).around(compose)

    @Test fun appsFromInstallersOffTheListAreHiddenAndUninstalled() {
        val app = TestSupport.app
        // The first two installs are a minute after now, past the install fence. The package
        // installed at time 1 comes before it and is spared, even though its installer is not
        // allowed.
        val later = System.currentTimeMillis() + 60_000
        fun install(pkg: String, installer: String, at: Long) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg; firstInstallTime = at
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
            })
            shadowOf(app.packageManager).setInstallSourceInfo(pkg, installer, installer)
        }
        install("com.example.sideloaded", "com.example.otherstore", later)
        install("com.example.fromplay", "com.android.vending", later)
        install("com.example.older", "com.example.otherstore", 1L)   // before the fence
        compose.waitForIdle()   // the app has registered its device document

        // One update turns the allowlist on and names the allowed installer, so the sweep sees
        // both together.
        Firebase.firestore.collection("devices").document(EnrollmentManager.getHardwareId(app)).update(mapOf(
            "policies.installerAllowlistOn" to true, "policies.allowedInstallers" to listOf("com.android.vending")))
        compose.waitForIdle()

        val installer = shadowOf(app.packageManager.packageInstaller)
        // Polls 100 times at 100 ms for the sideloaded package's uninstall. If it times out, the
        // assertions below fail.
        for (i in 0 until 100) { if (installer.getLastUninstalledStatusReceiver("com.example.sideloaded") != null) break; Thread.sleep(100) }
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        val admin = ComponentName(app, MdmDeviceAdmin::class.java)
        // Expected for each package: the sideloaded one hidden and uninstalled, the one from the
        // allowed installer kept because of its installer, and the older one kept because of its
        // install time.
        assertEquals(listOf(true, false, false),
            listOf("com.example.sideloaded", "com.example.fromplay", "com.example.older").map { dpm.isApplicationHidden(admin, it) })
        assertEquals(listOf(true, false, false),
            listOf("com.example.sideloaded", "com.example.fromplay", "com.example.older")
                .map { installer.getLastUninstalledStatusReceiver(it) != null })
    }
}
