/*
 * Tests settings search in two ways. Through the UI, on a signed-in device-owner dashboard, the
 * test sets the camera policy directly on DpmExtrasShadow.dpm and checks that the search result
 * shows it after Refresh, then checks that a screen entry opens its screen. Directly, it calls
 * SettingsCatalog.search to check ranking, trimming and blank input.
 */
package com.core.mdm.dashboard

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.core.mdm.MainActivity
import com.core.mdm.ui.search.SettingsCatalog
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsSearchTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain = signedInChain(compose, deviceOwner = true)

    /** A local entry (and the dashboard's Refresh) shows the device's value, a screen entry opens its screen. */
    @Test fun searchShowsLocalValueAndOpensScreens() {
        compose.waitFor("FULL CONTROL")
        // Changed outside the app; the top-bar Refresh reads it back.
        DpmExtrasShadow.dpm.setCameraDisabled(DpmExtrasShadow.admin, true)
        compose.onNodeWithContentDescription("Refresh").performClick()
        compose.onNodeWithContentDescription("Search").performClick()
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("camera")
        compose.waitFor("Disable Camera")
        // ON is the camera-disabled value set on the policy manager above, so this checks that the
        // Refresh click read that outside change back.
        compose.onNodeWithText("ON").assertExists()
        field.performTextClearance()
        field.performTextInput("daily")
        compose.tap("Time Limits")
        compose.waitFor("Set a daily allowance for individual apps.")
    }

    /** Title hits rank first in catalog order, other fields (keywords, category) after; blank finds nothing. */
    @Test fun searchRanksTitleHitsFirst() {
        // The query is padded and upper-case, so this also checks trimming and case-insensitive
        // matching. Device Policies comes last because it matches on a field other than its title.
        assertEquals(
            listOf("Block All Calls", "Block Outgoing Calls", "Device Policies"),
            SettingsCatalog.search(" CALL ").map { it.title },
        )
        // 5 is the number of entries in the current catalog whose title, keywords or category
        // mention hardware, so adding such an entry changes it.
        assertEquals(5, SettingsCatalog.search("hardware").size)
        assertEquals(emptyList<SettingsCatalog.Entry>(), SettingsCatalog.search("   "))
    }
}
