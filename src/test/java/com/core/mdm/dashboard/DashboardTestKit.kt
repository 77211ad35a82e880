/*
 * Shared kit for the dashboard tests. It holds a DevicePolicyManager shadow that records the calls
 * Robolectric's own shadow leaves out, and a rule chain that signs in before launching the
 * activity. It also has Compose helpers that tap by text, find a row's switch and wait for text to
 * appear. The shadow's state lives in static fields that tests read directly and that its resetter
 * clears between tests.
 */
package com.core.mdm.dashboard

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import com.core.mdm.AppStateRule
import com.core.mdm.MdmDeviceAdmin
import com.core.mdm.TestSupport
import com.core.mdm.firebase.DeviceRegistry
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.util.ReflectionHelpers

/**
 * What Robolectric's shadow leaves to the (absent) system service, kept the way the system keeps
 * it, so a test sees what the app asked for. Static: the methods then bind whatever shadow
 * instance an earlier test in the same sandbox gave the manager.
 */
@Implements(DevicePolicyManager::class)
class DpmExtrasShadow : ShadowDevicePolicyManager() {
    companion object {
        /**
         * Last values the app set, read by the tests; all four return to their defaults in
         * resetAll.
         */
        var screenCaptureOff = false
        var statusBarOff = false
        var reboots = 0
        var dnsHost: String? = null

        /**
         * Fetched on every read, so it is always the manager of the current test's application.
         */
        val dpm: DevicePolicyManager get() = TestSupport.app.getSystemService(DevicePolicyManager::class.java)!!
        val admin get() = ComponentName(TestSupport.app, MdmDeviceAdmin::class.java)

        /**
         * Clears Robolectric's own shadow state as well as these fields.
         */
        @JvmStatic @Resetter fun resetAll() {
            ShadowDevicePolicyManager.reset()
            screenCaptureOff = false; statusBarOff = false; reboots = 0; dnsHost = null
        }

        @JvmStatic @Implementation fun setScreenCaptureDisabled(admin: ComponentName, off: Boolean) { screenCaptureOff = off }
        @JvmStatic @Implementation fun getScreenCaptureDisabled(admin: ComponentName?) = screenCaptureOff
        @JvmStatic @Implementation fun setStatusBarDisabled(admin: ComponentName, off: Boolean): Boolean { statusBarOff = off; return true }
        @JvmStatic @Implementation fun isStatusBarDisabled() = statusBarOff
        @JvmStatic @Implementation fun reboot(admin: ComponentName) { reboots++ }
        /**
         * Returns 0, the manager's no-error result for private DNS, so the app sees success.
         */
        @JvmStatic @Implementation fun setGlobalPrivateDnsModeSpecifiedHost(admin: ComponentName, host: String): Int { dnsHost = host; return 0 }
        @JvmStatic @Implementation fun setGlobalPrivateDnsModeOpportunistic(admin: ComponentName): Int { dnsHost = null; return 0 }
        @JvmStatic @Implementation fun getGlobalPrivateDnsHost(admin: ComponentName) = dnsHost
        /**
         * Nulls the base shadow's static owner field through reflection, so isDeviceOwnerApp reads
         * false afterwards.
         */
        @JvmStatic @Implementation fun clearDeviceOwnerApp(pkg: String) =
            ReflectionHelpers.setStaticField(ShadowDevicePolicyManager::class.java, "deviceOwner", null)
        /** The system keeps admins as a set; the shadow's list holds one twice after setDeviceOwner. */
        @JvmStatic @Implementation(methodName = "removeActiveAdmin") fun removeAdmin(admin: ComponentName) {
            // removeAll drops every equal entry; a plain remove would leave the second copy and
            // keep the admin active.
            ReflectionHelpers.getField<MutableList<ComponentName>>(Shadow.extract(dpm), "deviceAdmins").removeAll { it == admin }
        }
    }
}

/** AppStateRule (signed in) around the activity. */
internal fun signedInChain(compose: TestRule, deviceOwner: Boolean): RuleChain =
    RuleChain.outerRule(AppStateRule(signedIn = true, deviceOwner = deviceOwner)).around(compose)

/** Scrolls to the text (in a scrolling column) and clicks it, whatever a snackbar covers. */
internal fun ComposeTestRule.tap(text: String) =
    onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

/** The switch on the same row as [title]. */
internal fun ComposeTestRule.switchOf(title: String) = onNodeWithText(title).performScrollTo().fetchSemanticsNode().let { row ->
    val all = onAllNodes(isToggleable()).fetchSemanticsNodes()
    // Takes the toggle whose vertical centre is nearest the title's. With the title at y = 400 and
    // toggles at 120, 390 and 700, index 1 wins. Ties go to the first index, and with no toggle on
    // screen minBy throws.
    onAllNodes(isToggleable())[all.indices.minBy { Math.abs(all[it].boundsInRoot.center.y - row.boundsInRoot.center.y) }]
}

/** Waits until [text] (or, with [prefix], a text starting with it) is shown. */
internal fun ComposeTestRule.waitFor(text: String, prefix: Boolean = false) {
    // A node matches if any of its text entries equals the text, or with prefix starts with it; a
    // node without text gives an empty list and never matches.
    val shown = SemanticsMatcher(text) { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { if (prefix) it.text.startsWith(text) else it.text == text }
    }
    // Throws a timeout after 10 s if no node matches.
    waitUntil(10_000) { onAllNodes(shown).fetchSemanticsNodes().isNotEmpty() }
}
