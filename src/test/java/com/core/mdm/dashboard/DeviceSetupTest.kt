package com.core.mdm.dashboard

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.core.mdm.MainActivity
import com.core.mdm.MdmDeviceAdmin
import com.core.mdm.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DeviceSetupTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = signedInChain(compose, deviceOwner = false)

    /** J5: without rights the setup card asks the system for admin; its return re-reads the state. */
    @Test fun adminCardLaunchesConsentAndItsReturnRefreshes() {
        compose.waitFor("LIMITED")
        compose.onNodeWithText("Device admin not active").assertExists()
        compose.tap("Activate Device Admin")
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, started.intent.action)
        val admin = ComponentName(TestSupport.app, MdmDeviceAdmin::class.java)
        @Suppress("DEPRECATION")
        assertEquals(admin, started.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN))
        TestSupport.makeDeviceOwner()
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        compose.waitFor("FULL CONTROL")
        compose.onNodeWithText("Device admin active").assertExists()
        compose.onNodeWithText("Set Up as Device Owner").assertDoesNotExist()
    }
}
