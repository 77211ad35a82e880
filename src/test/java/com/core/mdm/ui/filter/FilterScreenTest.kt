/*
 * Exercises the Network & Filter screen of a signed-in app under Robolectric. It imports a hosts
 * list from a local MockWebServer and clears it, edits the blocked and allowed lists and the DNS
 * server, and covers failed imports, a refused VPN consent and the switch that enables a
 * link-catching activity. Each step goes through the UI and then checks the same state in
 * BlocklistRepository, FilterSettings or the PackageManager. AppStateRule is the outer rule, so it
 * runs before, and finishes after, the compose rule that launches MainActivity. Waits look for
 * snackbar texts.
 */
package com.core.mdm.ui.filter

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.accessibility.AccessibilityManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.core.mdm.AppStateRule
import com.core.mdm.MainActivity
import com.core.mdm.TestSupport.app
import com.core.mdm.browser.BlockedLinkActivity
import com.core.mdm.vpn.BlocklistRepository
import com.core.mdm.vpn.FilterSettings
import java.net.InetAddress
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class FilterScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(AppStateRule(signedIn = true)).around(compose)
    /**
     * This is a getter, so every use fetches the instance for app at that moment instead of
     * holding one from construction.
     */
    private val repo get() = BlocklistRepository.getInstance(app)

    private fun openFilter() {
        // A user's long accessibility timeout: messages stay until the next one replaces them.
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setNonInteractiveUiTimeout(Int.MAX_VALUE)
        compose.onNodeWithText("Network & Filter").performScrollTo().performClick()
    }
    /**
     * Picks the editable field that has the given hint text and scrolls it into view before input.
     */
    private fun field(hint: String) = compose.onNode(hasSetTextAction() and hasText(hint)).performScrollTo()
    // Clicked through the semantics action: a message may lie over the spot a touch would hit.
    private fun click(text: String, i: Int = 0) =
        compose.onAllNodesWithText(text)[i].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    /**
     * i counts toggleable nodes in screen order. As the asserts show, 0 is the filter's VPN
     * switch, 1 the link catcher and 2 the default blocklist.
     */
    private fun toggle(i: Int) = compose.onAllNodes(isToggleable())[i].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /** Waits for the snackbar [text]; the accessibility timeout set in [openFilter] keeps it up. */
    private fun expectMessage(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun fetch(url: String, message: String, substring: Boolean = false) {
        // This always fills the first editable field, the blocklist URL, and replaces any text
        // left from an earlier fetch.
        compose.onAllNodes(hasSetTextAction())[0].performScrollTo().performTextReplacement(url)
        click("Fetch & Import")
        expectMessage(message, substring)
    }

    @Test fun filterScreenImportsEditsListsAndDnsServer() {
        val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
        server.enqueue(MockResponse().setBody("# hosts\n0.0.0.0 tracker.example\n127.0.0.1 localhost\nplain.example # x\n"))
        openFilter()
        val url = server.url("/hosts.txt").toString()
        fetch(url, "Imported 2 domains")
        compose.onNodeWithText("Imported domains: 2").assertExists()
        assertEquals("/hosts.txt", server.takeRequest().path)
        assertEquals(2, repo.importedCount)
        // A subdomain of an imported name is blocked too, so imported entries match by suffix.
        assertTrue(repo.isDomainBlocked("ads.tracker.example"))
        // The URL of a successful fetch is kept; the failure test checks that it stays empty.
        assertEquals(url, repo.blocklistUrl)
        click("Clear")
        expectMessage("Imported domains cleared")
        assertEquals(0, repo.importedCount)
        // Clear also empties the URL field, not just the imported count.
        compose.onAllNodes(hasSetTextAction())[0].assert(hasText(""))

        // The default-blocklist switch starts on, so one click turns it off.
        toggle(2)
        assertFalse(repo.useDefaultBlocklist)

        // The input is mixed case; the set check below shows it is stored lower-cased.
        field("ads.example.com").performTextInput("Games.Example")
        click("Add")
        field("school.example.org").performTextInput("homework.example")
        // The second Add button belongs to the whitelist field.
        click("Add", 1)
        assertEquals(setOf("games.example"), repo.customBlocked)
        assertEquals(setOf("homework.example"), repo.whitelist)
        compose.onNodeWithText("Blocked Domains (1)").assertExists()
        click("Show list")
        // The Remove button only exists after Show list has expanded the blocked list.
        compose.onNodeWithContentDescription("Remove").performClick()
        assertEquals(emptySet<String>(), repo.customBlocked)

        // A host name is accepted as the DNS server, not only an IP, even though the hint says IP.
        field("DNS IP").performTextReplacement("dns.example")
        click("Save")
        expectMessage("DNS server set to dns.example")
        assertEquals("dns.example", repo.upstreamDns)
        server.shutdown()
    }

    @Test fun failedImportsAndRefusedVpnShowTheirMessage() {
        val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
        server.enqueue(MockResponse().setResponseCode(404))
        openFilter()
        // A text without a scheme fails at URL parsing before any request is sent, so the server's
        // queued 404 is still waiting for the next fetch.
        fetch("not a url", "Import failed: Expected URL scheme", substring = true)
        val url = server.url("/missing.txt").toString()
        fetch(url, "Import failed: HTTP 404 from $url")
        assertEquals(0, repo.importedCount)
        // A failed import leaves neither a count nor a saved URL.
        assertEquals("", repo.blocklistUrl)

        // Switching the filter on first starts the VPN consent activity for a result.
        toggle(0)
        compose.waitForIdle()
        val consent = shadowOf(compose.activity).nextStartedActivityForResult
        // Answering with RESULT_CANCELED acts as the user refusing, so the filter must stay off
        // and no service may be started.
        shadowOf(compose.activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        expectMessage("The filter needs the VPN permission")
        assertFalse(FilterSettings.getInstance(app).enabled)
        assertNull(shadowOf(app).nextStartedService)
        server.shutdown()
    }

    @Test fun dummyBrowserTakesWebLinksAndShowsTheBlockedUrl() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://videos.example/watch?v=1"))
        // Before the switch is on, no component of the app handles web links, so resolveActivity
        // gives null.
        assertNull(app.packageManager.resolveActivity(link, 0))
        openFilter()
        toggle(1)
        // Switching on enables BlockedLinkActivity, which now resolves for the web link.
        val handler = app.packageManager.resolveActivity(link, 0)!!.activityInfo
        assertEquals(BlockedLinkActivity::class.java.name, handler.name)
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("VPN").assertExists() // the dashboard tile's badge

        var page: Activity? = null
        // The intent is pinned to the resolved class so the scenario launches exactly that
        // activity.
        ActivityScenario.launch<BlockedLinkActivity>(link.setClassName(app, handler.name)).onActivity { page = it }
        compose.onNodeWithText("https://videos.example/watch?v=1").assertExists()
        compose.onNodeWithText("OK").performClick()
        assertTrue(page!!.isFinishing)

        openFilter()
        // Switching off again disables the component outright instead of returning it to its
        // default state, as the assert below requires.
        toggle(1)
        assertNull(app.packageManager.resolveActivity(link, 0))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, BlockedLinkActivity::class.java)))
    }
}
