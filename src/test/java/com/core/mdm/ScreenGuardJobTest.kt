/*
 * Walks from the dashboard into Screen Guard, turns on one blocked section, the in-app web page
 * guard and one per-app exemption, and checks the device document's policies. It then builds
 * ScreenGuardService with Robolectric and feeds it accessibility events, noting whether each event
 * makes it perform a global Back. The service half reads the policies that the switches wrote, so
 * it depends on the UI half running first in the same test.
 */
package com.core.mdm

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.core.mdm.content.ScreenGuardService
import com.core.mdm.firebase.EnrollmentManager
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Screen Guard tile -> ContentRulesScreen (and its Back arrow) -> ScreenGuardService presses Back. */
@RunWith(AndroidJUnit4::class)
class ScreenGuardJobTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Device owner, and signed in through AppStateRule's default, before the activity launches.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(AppStateRule(deviceOwner = true)).around(compose)

    /** The switch of the row titled [title]: the first one whose centre is below the title's top. */
    private fun toggle(title: String) {
        // The title's top edge; the row's switch is expected below it.
        val top = compose.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.top
        val switches = compose.onAllNodes(isToggleable())
        // Switches are taken in list order, so this relies on no other switch sitting between the
        // title and its own switch. If none lies below, indexOfFirst gives -1 and the lookup
        // fails.
        switches[switches.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y > top }].performClick()
    }

    @Test fun blockedSectionAndWebPagesAreClosedWithBack() {
        val app = TestSupport.app
        // A launchable app that may keep its web pages.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply {
                // Registered as a launcher activity, so the package appears among the apps that
                // may keep their web pages.
                activityInfo = ActivityInfo().apply {
                    packageName = "com.example.news"; name = "Main"
                    applicationInfo = ApplicationInfo().apply { packageName = "com.example.news"; nonLocalizedLabel = "News" }
                }
            },
        )
        // The DANGER ZONE text marks the dashboard as loaded.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("DANGER ZONE").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Screen Guard").performScrollTo().performClick()
        compose.onNodeWithText("Block parts of apps").assertExists()
        // Status is the section whose key ends up in blockedSections.
        toggle("Status")
        // The list is lazy: scroll until the row is composed before toggle() measures it.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Block web pages inside apps"))
        toggle("Block web pages inside apps")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("News"))
        toggle("News")
        compose.waitForIdle()
        // get().result is read at once, so the write from the last switch must already be visible.
        val doc = Firebase.firestore.collection("devices").document(EnrollmentManager.getHardwareId(app)).get().result
        assertEquals(listOf("whatsappStatus"), doc.get("policies.blockedSections"))
        assertEquals(true, doc.get("policies.webviewGuard"))
        assertEquals(listOf("com.example.news"), doc.get("policies.webviewAllowedPackages"))
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("DANGER ZONE").assertExists()

        // The accessibility service as the system runs it.
        val service = Robolectric.buildService(ScreenGuardService::class.java).create().get()
        // A root with a WebView child, standing for an app window that shows a web page.
        val web = AccessibilityNodeInfo.obtain().also { root ->
            shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { className = "android.webkit.WebView" })
        }
        // Sends one event of the given type, with root as the active window. The result is true
        // only when this event led to exactly one Back and nothing else; counting from the earlier
        // size keeps previous actions out.
        fun backOn(pkg: String, activity: String, root: AccessibilityNodeInfo = AccessibilityNodeInfo.obtain(),
                   type: Int = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED): Boolean {
            shadowOf(service).setRootInActiveWindow(root)
            val before = shadowOf(service).globalActionsPerformed.size
            service.onAccessibilityEvent(AccessibilityEvent(type).apply {
                packageName = pkg; className = activity
            })
            return shadowOf(service).globalActionsPerformed.drop(before) == listOf(AccessibilityService.GLOBAL_ACTION_BACK)
        }
        // The blocked status playback activity is closed.
        assertTrue(backOn("com.whatsapp.w4b", "com.whatsapp.status.playback.StatusPlaybackActivity"))
        // Another app's main activity is left alone.
        assertFalse(backOn("com.instagram.android", "com.instagram.mainactivity.MainActivity"))
        // An app not on the exemption list that shows a WebView is closed.
        assertTrue(backOn("com.example.shop", "com.example.shop.Main", web))
        // The exempted News package keeps its web page.
        assertFalse(backOn("com.example.news", "com.example.news.Main", web))
        // The status bar's content change while News (with its web page) is in front: News is checked.
        web.packageName = "com.example.news"
        // A content change from the system UI package, with the root's package now News: News is
        // the app checked, so nothing is closed.
        assertFalse(backOn("com.android.systemui", "android.widget.FrameLayout", web,
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED))
    }
}
