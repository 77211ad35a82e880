package com.core.mdm.dashboard

import com.core.mdm.AppStateRule
import com.core.mdm.TestSupport
import com.core.mdm.firebase.DeviceRegistry
import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.util.ReflectionHelpers

/**
 * The DevicePolicyManager calls Robolectric's shadow leaves to the (absent) system service, kept
 * the way the system keeps them, so a test sees what the app asked for. Static, so they bind
 * whatever shadow instance an earlier test in the same sandbox gave the manager.
 */
@Implements(DevicePolicyManager::class)
class DpmExtrasShadow : ShadowDevicePolicyManager() {
    companion object {
        var screenCaptureOff = false
        var statusBarOff = false
        var reboots = 0
        var dnsHost: String? = null

        val dpm: DevicePolicyManager get() = TestSupport.app.getSystemService(DevicePolicyManager::class.java)!!

        @JvmStatic @Resetter fun resetAll() {
            ShadowDevicePolicyManager.reset()
            screenCaptureOff = false; statusBarOff = false; reboots = 0; dnsHost = null
        }

        @JvmStatic @Implementation fun setScreenCaptureDisabled(admin: ComponentName, off: Boolean) { screenCaptureOff = off }
        @JvmStatic @Implementation fun getScreenCaptureDisabled(admin: ComponentName?): Boolean = screenCaptureOff
        @JvmStatic @Implementation fun setStatusBarDisabled(admin: ComponentName, off: Boolean): Boolean { statusBarOff = off; return true }
        @JvmStatic @Implementation fun isStatusBarDisabled(): Boolean = statusBarOff
        @JvmStatic @Implementation fun reboot(admin: ComponentName) { reboots++ }
        @JvmStatic @Implementation fun setGlobalPrivateDnsModeSpecifiedHost(admin: ComponentName, host: String): Int {
            dnsHost = host
            return DevicePolicyManager.PRIVATE_DNS_SET_NO_ERROR
        }
        @JvmStatic @Implementation fun setGlobalPrivateDnsModeOpportunistic(admin: ComponentName): Int {
            dnsHost = null
            return DevicePolicyManager.PRIVATE_DNS_SET_NO_ERROR
        }
        @JvmStatic @Implementation fun getGlobalPrivateDnsHost(admin: ComponentName): String? = dnsHost
        @JvmStatic @Implementation fun clearDeviceOwnerApp(pkg: String) {
            ReflectionHelpers.setStaticField(ShadowDevicePolicyManager::class.java, "deviceOwner", null)
        }
        /** The system keeps admins as a set; the shadow's list holds one twice after setDeviceOwner. */
        @JvmStatic @Implementation(methodName = "removeActiveAdmin") fun removeAdmin(admin: ComponentName) {
            ReflectionHelpers.getField<MutableList<ComponentName>>(Shadow.extract(dpm), "deviceAdmins").removeAll { it == admin }
        }
    }
}

/** Scrolls to the text (in a scrolling column) and clicks it, whatever a snackbar covers. */
internal fun ComposeTestRule.tap(text: String) =
    onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

/** The switch on the same row as [title]. */
internal fun ComposeTestRule.switchOf(title: String): SemanticsNodeInteraction {
    val row = onNodeWithText(title).performScrollTo().fetchSemanticsNode().boundsInRoot
    val all = onAllNodes(isToggleable()).fetchSemanticsNodes()
    val index = all.indices.minBy { Math.abs(all[it].boundsInRoot.center.y - row.center.y) }
    return onAllNodes(isToggleable())[index]
}

/** Waits until [text] (or a text starting with it) is shown; a timeout lists what is shown instead. */
internal fun ComposeTestRule.waitFor(text: String, prefix: Boolean = false) {
    fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    val shown = SemanticsMatcher(text) { n -> texts(n).any { if (prefix) it.startsWith(text) else it == text } }
    try {
        waitUntil(10_000) { onAllNodes(shown).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode) { lines += texts(node); node.children.forEach(::walk) }
        onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        throw AssertionError("\"$text\" not shown; screen: " + lines.joinToString(" | "), e)
    }
}

/**
 * AppStateRule (signed in), after two process-wide leftovers of an earlier test are dropped: the
 * device document's listener (DeviceRegistry would skip this test's registration) and the shared
 * AndroidViewModelFactory (it would hand view models the earlier test's Application).
 */
internal fun signedInChain(compose: TestRule, deviceOwner: Boolean): RuleChain =
    RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            DeviceRegistry.stop()
            ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        }
    }).around(AppStateRule(signedIn = true, deviceOwner = deviceOwner)).around(compose)
