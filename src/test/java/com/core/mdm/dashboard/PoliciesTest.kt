/*
 * Tests the Device Policies screen on a device-owner build. Each switch must change the real
 * restriction, hidden app or manager setting and then show the state read back. Full lockdown and
 * private DNS must reach the device, and a setting the organization locked must be refused.
 * DpmExtrasShadow supplies the screen-capture, status-bar and DNS state the base shadow does not
 * keep. The organization test writes its rule into Firestore and waits for OrgState to report it
 * locked.
 */
package com.core.mdm.dashboard

import android.content.pm.PackageInfo
import android.os.UserManager
import android.os.UserManager.*
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.core.mdm.MainActivity
import com.core.mdm.TestSupport
import com.core.mdm.firebase.EnrollmentManager
import com.core.mdm.org.OrgState
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(shadows = [DpmExtrasShadow::class])
class PoliciesTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain = signedInChain(compose, deviceOwner = true)

    /**
     * Getters, so each read returns this test's application, manager and admin component.
     */
    private val app get() = TestSupport.app
    private val dpm get() = DpmExtrasShadow.dpm
    private val admin get() = DpmExtrasShadow.admin
    private val um get() = app.getSystemService(UserManager::class.java)!!

    /**
     * Waits for the dashboard, then opens the policies page; App Installation shows that it has
     * loaded.
     */
    private fun openPolicies() {
        compose.waitFor("FULL CONTROL")
        compose.tap("Device Policies")
        compose.waitFor("App Installation")
    }

    /** Every switch sets the device policy and shows the state read back; lockdown; private DNS. */
    @Test fun switchesLockdownAndPrivateDnsReachTheDevice() {
        // The hide switches need their target packages installed.
        for (pkg in listOf("com.android.vending", "com.android.chrome")) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
        }
        openPolicies()
        // Takes a restriction key and returns a check that runs later, once the click has had time
        // to act.
        val restriction = { key: String -> { um.hasUserRestriction(key) } }
        val switches = listOf(
            "Block App Installation" to restriction(DISALLOW_INSTALL_APPS),
            "Block App Uninstallation" to restriction(DISALLOW_UNINSTALL_APPS),
            "Block Sideloading" to restriction(DISALLOW_INSTALL_UNKNOWN_SOURCES),
            "Hide Play Store" to { dpm.isApplicationHidden(admin, "com.android.vending") },
            "Hide Browsers" to { dpm.isApplicationHidden(admin, "com.android.chrome") },
            "Prevent Safe Boot" to restriction(DISALLOW_SAFE_BOOT),
            "Prevent Factory Reset" to restriction(DISALLOW_FACTORY_RESET),
            "Disable Developer Options & ADB" to restriction(DISALLOW_DEBUGGING_FEATURES),
            "Prevent Multi-User Profiles" to restriction(DISALLOW_ADD_USER),
            "Block User Switching" to restriction(DISALLOW_USER_SWITCH),
            "Disable Screen Capture" to { DpmExtrasShadow.screenCaptureOff },
            "Disable Camera" to { dpm.getCameraDisabled(admin) },
        )
        for ((title, isSet) in switches) {
            // Every switch must start off; the click is followed by two polls, first for the
            // device setting, then for the switch showing it.
            compose.switchOf(title).assertIsOff().performClick()
            compose.waitUntil(5_000) { isSet() }
            // assertIsOn throws while the switch is still off, so runCatching turns it into a
            // polled condition.
            compose.waitUntil(5_000) { runCatching { compose.switchOf(title).assertIsOn() }.isSuccess }
        }
        // Camera is switched back off to show that a switch also clears its setting.
        compose.switchOf("Disable Camera").performClick()
        compose.waitUntil(5_000) { !dpm.getCameraDisabled(admin) }
        compose.waitUntil(5_000) { runCatching { compose.switchOf("Disable Camera").assertIsOff() }.isSuccess }

        compose.tap("Apply Full Device Lockdown")
        compose.onNodeWithText("Apply").performClick()
        compose.waitFor("Full lockdown applied")
        assertTrue(um.hasUserRestriction(DISALLOW_CONFIG_WIFI) && DpmExtrasShadow.statusBarOff)
        assertTrue(dpm.isUninstallBlocked(admin, app.packageName))

        // The DNS host goes into the screen's single editable field; onNode fails if more than one
        // matches.
        compose.onNode(hasSetTextAction()).performTextInput("dns.example.org")
        compose.tap("Set")
        compose.waitFor("Private DNS: dns.example.org")
        assertEquals("dns.example.org", DpmExtrasShadow.dnsHost)
        compose.tap("Lock")
        compose.waitFor("Locked in Settings")
        assertTrue(um.hasUserRestriction(DISALLOW_CONFIG_PRIVATE_DNS))
        compose.onNodeWithContentDescription("Clear DNS").performClick()
        compose.waitFor("Private DNS: automatic")
        // Clearing goes through the opportunistic-mode call, which the shadow records as no host.
        assertEquals(null, DpmExtrasShadow.dnsHost)
    }

    /** A setting the organization locked is refused with its "Locked by" message and left as it was. */
    @Test fun orgLockedSwitchIsRefused() {
        compose.waitFor("FULL CONTROL")
        val db = Firebase.firestore
        // The organization's public profile carries its name and the locked rule with the value
        // true.
        db.collection("organizations").document("dash-org").collection("public").document("profile").set(
            mapOf("name" to "Test School", "rules" to mapOf("installAppsBlocked" to mapOf("mode" to "locked", "value" to true)))
        )
        // The device joins the organization through its orgId field.
        db.collection("devices").document(EnrollmentManager.getHardwareId(app)).update(mapOf("orgId" to "dash-org"))
        // Idling inside the poll lets queued work run between checks of OrgState.
        compose.waitUntil(5_000) { TestSupport.idle(); OrgState.isLocked("installAppsBlocked") }
        openPolicies()
        compose.switchOf("Block App Installation").performClick()
        compose.waitFor("Locked by Test School")
        // Although the locked value is true, the refused click leaves both the restriction and the
        // switch off.
        assertFalse(um.hasUserRestriction(DISALLOW_INSTALL_APPS))
        compose.switchOf("Block App Installation").assertIsOff()
    }
}
