/*
 * Drives the dashboard end to end inside MainActivity with Compose UI tests. It covers the status
 * card with its lock, reboot and sign-out buttons, the theme choice and its stored value, wipe and
 * Remove MDM, and the admin-consent card on a device without rights. Each class wraps its Compose
 * rule in signedInChain, so app state exists before the activity starts. The device-owner tests
 * use DpmExtrasShadow to count reboots and keep admin state. Every test first waits for the status
 * label, which shows once the dashboard has read the device state.
 */
package com.core.mdm.dashboard

import android.app.Activity
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.core.mdm.MainActivity
import com.core.mdm.TestSupport
import com.core.mdm.firebase.EnrollmentManager
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@Config(shadows = [DpmExtrasShadow::class])
class DashboardTest {
    /**
     * Not a rule by itself: the chain below runs it inside AppStateRule.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain = signedInChain(compose, deviceOwner = true)

    /** The status card shows this device with full control; lock, reboot and sign out act. */
    @Test fun statusCardLockRebootAndSignOut() {
        compose.waitFor("FULL CONTROL")
        compose.onNodeWithText("${Build.MANUFACTURER} ${Build.MODEL}").assertExists()
        compose.onNodeWithText("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})").assertExists()
        compose.onNodeWithText("Device admin active").assertExists()
        compose.onNodeWithContentDescription("Lock now").performClick()
        val keyguard = TestSupport.app.getSystemService(KeyguardManager::class.java)!!
        // Polls for up to 5 s rather than asserting at once, since the click's effect need not be
        // immediate.
        compose.waitUntil(5_000) { keyguard.isDeviceLocked }
        compose.onNodeWithContentDescription("Reboot").performClick()
        // The count comes from DpmExtrasShadow.reboot and is set back to 0 by its resetter.
        compose.waitUntil(5_000) { DpmExtrasShadow.reboots == 1 }
        compose.onNodeWithContentDescription("Sign out").performClick()
        compose.waitFor("Set up CORE MDM")
        assertNull(Firebase.auth.currentUser)
    }

    /** Dark and Light re-theme the screen at once and are kept for the next start. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun themeChoiceReThemesAndPersists() {
        compose.waitFor("FULL CONTROL")
        val stored = TestSupport.app.getSharedPreferences("mdm_theme", Context.MODE_PRIVATE)
        compose.tap("Dark")
        compose.waitForIdle()
        // Native graphics mode makes the view draw real pixels, so a dark page averages under 60
        // of 255 and a light one over 180.
        assertTrue(backgroundBrightness() < 60)
        assertEquals("DARK", stored.getString("mode", null))
        compose.tap("Light")
        compose.waitForIdle()
        assertTrue(backgroundBrightness() > 180)
        assertEquals("LIGHT", stored.getString("mode", null))
    }

    /** Wipe really wipes; Remove MDM deletes the device document and releases the device. */
    @Test fun wipeAndRemoveMdm() {
        compose.waitFor("FULL CONTROL")
        compose.tap("Wipe")
        compose.onNodeWithText("Factory Reset Device?").assertExists()
        compose.onNodeWithText("WIPE DEVICE").performClick()
        compose.waitUntil(5_000) { shadowOf(DpmExtrasShadow.dpm).wipeCalledTimes == 1L }

        // The device document is keyed by the hardware id, the same key the enrolled device is
        // stored under.
        val doc = Firebase.firestore.collection("devices").document(EnrollmentManager.getHardwareId(TestSupport.app))
        assertTrue(doc.get().result.exists())
        compose.tap("Remove")
        compose.onNodeWithText("Remove MDM?").assertExists()
        compose.onNodeWithText("REMOVE MDM").performClick()
        compose.waitFor("Set up CORE MDM")
        // Remove MDM deletes that document and clears owner and admin through the shadow's
        // replacements.
        assertFalse(doc.get().result.exists())
        assertFalse(DpmExtrasShadow.dpm.isDeviceOwnerApp(TestSupport.app.packageName))
        assertFalse(DpmExtrasShadow.dpm.isAdminActive(DpmExtrasShadow.admin))
    }

    /** Mean brightness of a strip of page background left of the cards. */
    private fun backgroundBrightness(): Int {
        // Draws the whole window into an ARGB bitmap at its laid-out size; before layout, width
        // and height are zero and createBitmap throws.
        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Samples column x = 2 over the middle half of the height, for example rows 400 to 1199 on
        // a 1600-pixel window.
        val px = (root.height / 4 until root.height * 3 / 4).map { bitmap.getPixel(2, it) }
        // Each pixel's brightness is the integer mean of its three channels, and the strip's is
        // the integer mean of those: white gives 255, black 0.
        return px.sumOf { (Color.red(it) + Color.green(it) + Color.blue(it)) / 3 } / px.size
    }
}

/**
 * Runs without device owner, so the dashboard starts LIMITED and offers the admin card.
 */
@RunWith(AndroidJUnit4::class)
class DeviceSetupTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain = signedInChain(compose, deviceOwner = false)

    /** Without rights the setup card asks the system for admin; its return re-reads the state. */
    @Test fun adminCardLaunchesConsentAndItsReturnRefreshes() {
        compose.waitFor("LIMITED")
        compose.onNodeWithText("Device admin not active").assertExists()
        compose.tap("Activate Device Admin")
        // Robolectric records an activity started for result instead of opening it; this takes
        // that recorded intent.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, started.intent.action)
        @Suppress("DEPRECATION")
        assertEquals(DpmExtrasShadow.admin, started.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN))
        // Owner rights are granted before the result arrives, so the refresh it triggers reads the
        // new state.
        TestSupport.makeDeviceOwner()
        // Delivers RESULT_OK back to the activity as if the consent screen had returned.
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        compose.waitFor("FULL CONTROL")
        compose.onNodeWithText("Device admin active").assertExists()
        compose.onNodeWithText("Set Up as Device Owner").assertDoesNotExist()
    }
}
