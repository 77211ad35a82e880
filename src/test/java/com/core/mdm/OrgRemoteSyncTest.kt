/*
 * Drives MainActivity through its organization, remote control, location, device details and
 * console-sync screens, and checks each result against device documents in Firestore and
 * Robolectric shadows. Every test runs under a rule chain in a fixed order. AppStateRule resets
 * process-wide state, FreshProcess runs an optional seed, and only then does the compose rule
 * launch the activity, so seeded documents exist before the app first reads them. doc() builds
 * references from slash paths, and thisDevice() points at the document keyed by this phone's
 * hardware id. console() applies a change as the website would, then drains the main looper and
 * Compose so listeners have reacted before the assertions run.
 */
package com.core.mdm

import android.Manifest
import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.text.format.Formatter
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.core.mdm.firebase.DeviceRegistry
import com.core.mdm.firebase.EnrollmentManager
import com.core.mdm.firebase.RemotePolicies
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/**
 * Star-projected rule type, so the helpers below accept the rule that createAndroidComposeRule
 * returns whatever its activity scenario type is.
 */
private typealias OrgCompose = AndroidComposeTestRule<*, MainActivity>

/** Seeds the stand-in's documents before the activity starts. */
private class FreshProcess(private val seed: () -> Unit = {}) : ExternalResource() {
    // Runs after AppStateRule has wiped and signed in, and before the compose rule, so the seed
    // writes into a reset Firestore while the activity is not yet running.
    override fun before() {
        seed()
    }
}

/**
 * Splits the path into collection/id pairs and chains them from the root:
 * "organizations/acme/public/profile" becomes collection organizations, document acme, collection
 * public, document profile. The path needs an even number of segments, because each chunk is
 * destructured into exactly two parts.
 */
private fun doc(path: String): DocumentReference =
    path.split('/').chunked(2).fold(null as DocumentReference?) { d, (c, id) ->
        (d?.collection(c) ?: Firebase.firestore.collection(c)).document(id)
    }!!

/**
 * The document this app registers under, keyed by EnrollmentManager's hardware id for the current
 * test Application.
 */
private fun thisDevice() = doc("devices/" + EnrollmentManager.getHardwareId(TestSupport.app))

/**
 * Reads task.result without waiting, so this only works when get() has already completed; a dotted
 * name such as "policies.webviewGuard" is read as a field path into the nested map.
 */
private fun DocumentReference.read(field: String): Any? = get().result.get(field)

/** Waits for [text]: the dashboard and its snackbar read the device off the main thread. */
private fun OrgCompose.await(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/**
 * Waits until the label exists before scrolling to it and tapping it, then lets Compose settle so
 * the next screen is composed before the caller queries it.
 */
private fun OrgCompose.open(label: String) {
    await(label)
    onNodeWithText(label).performScrollTo().performClick()
    waitForIdle()
}

/** The [matcher] node nearest in height to the text [label]: its row's switch or its card's button. */
private fun OrgCompose.nearest(matcher: SemanticsMatcher, label: String, index: Int = 0): SemanticsNodeInteraction {
    // The centre height of the index-th node showing label; index picks among several nodes with
    // the same text.
    val y = onAllNodesWithText(label)[index].fetchSemanticsNode().boundsInRoot.center.y
    // Every node matching matcher is ranked by vertical distance from that centre, and the closest
    // wins (minBy keeps the first on a tie). This holds only while the wanted control is nearer
    // the label's row than any other match.
    val id = onAllNodes(matcher).fetchSemanticsNodes().minBy { abs(it.boundsInRoot.center.y - y) }.id
    // Matching by semantics id keeps the interaction on that exact node even when other nodes
    // satisfy the same matcher.
    return onNode(SemanticsMatcher("node $id") { it.id == id })
}

/**
 * Runs the change, usually a Firestore write as the console would make it. idle() then drains the
 * main looper so snapshot listeners and posted work run, and waitForIdle lets Compose recompose.
 * Without the looper drain, listener callbacks would still be queued when the assertions read the
 * state.
 */
private fun OrgCompose.console(change: () -> Unit) {
    change()
    TestSupport.idle()
    waitForIdle()
}

/**
 * The organization root lists its owner as the only admin; the public profile supplies the name
 * and message the member card shows. rules maps a setting key to a mode and value, e.g.
 * webviewGuard locked to false.
 */
private fun seedOrg(rules: Map<String, Any> = emptyMap(), owner: String = "boss@example.com") {
    doc("organizations/acme").set(mapOf("ownerEmail" to owner, "adminEmails" to listOf(owner)))
    doc("organizations/acme/public/profile").set(
        mapOf("name" to "Acme School", "message" to "Phones away in class", "rules" to rules)
    )
}

@RunWith(AndroidJUnit4::class)
class OrgRemoteSyncTest {

    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * AppStateRule resets, signs in and makes the app device owner. FreshProcess has nothing to
     * seed here, and the activity launches last, so MainActivity never starts against an earlier
     * test's singletons.
     */
    @get:Rule val chain: RuleChain =
        RuleChain.outerRule(AppStateRule(signedIn = true, deviceOwner = true)).around(FreshProcess()).around(compose)

    /** A bad code is refused, a good one joins; the org's locked rule refuses local changes. */
    @Test fun joinByCodeShowsTheMemberCardAndLockedSettingsRefuseChanges() {
        // One locked rule, which is what makes the card say "1 setting is locked" and makes the
        // Screen Guard switch refuse changes later.
        seedOrg(mapOf("webviewGuard" to mapOf("mode" to "locked", "value" to false)))
        // The join code maps to acme. The test later types it in lower case and expects ACME1234
        // stored, so the entered code is upper-cased before the lookup and the write.
        doc("joinCodes/ACME1234").set(mapOf("orgId" to "acme"))
        compose.open("Organization")
        // An unknown code first, to reach the not-found message.
        compose.onNode(hasSetTextAction()).performTextInput("NOPE0000")
        compose.onNodeWithText("Find organization").performClick()
        compose.onNodeWithText("No organization has that code. Check it and try again.").assertExists()

        // Replacement rather than input, so the wrong code is cleared instead of appended to.
        compose.onNode(hasSetTextAction()).performTextReplacement("acme1234")
        compose.onNodeWithText("Find organization").performClick()
        // Joining writes orgId and joinCode to this device's document; console() drains the looper
        // so that write and the card's reload finish before the reads below.
        compose.console { compose.onNodeWithText("Join Acme School").performClick() }
        assertEquals("acme", thisDevice().read("orgId"))
        assertEquals("ACME1234", thisDevice().read("joinCode"))
        compose.onNodeWithText("This phone belongs to Acme School").assertExists()
        compose.onNodeWithText("Phones away in class").assertExists()
        compose.onNodeWithText("1 setting is locked", substring = true).assertExists()

        // The locked switch (Screen Guard's web page guard) goes through RemotePolicies.set.
        TestSupport.guardOn()
        // Leaves the organization screen for the dashboard, then opens Screen Guard now that the
        // guard service is reported enabled.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.open("Screen Guard")
        // The list is lazy, so it is scrolled by item key until the web page row is composed and
        // nearest() can measure it.
        compose.onNode(hasScrollToKeyAction()).performScrollToKey("webview")
        compose.console {
            compose.nearest(isToggleable(), "Block web pages inside apps").performClick()
        }
        // The toast is the only visible effect: the local policy stays off and the device document
        // never holds true, since assertNotEquals also accepts a missing field.
        assertEquals("Locked by Acme School", ShadowToast.getTextOfLatestToast())
        assertFalse(RemotePolicies.isOn("webviewGuard"))
        assertNotEquals(true, thisDevice().read("policies.webviewGuard"))
    }

    /** The account's devices (registered at sign-in) are listed; Sound/Stop set the flag it rings on. */
    @Test fun remoteControlListsTheAccountsDevicesAndSoundsTheirAlarm() {
        // Devices are listed by ownerUid, so one document carries this account's uid and one a
        // different uid, to check the filter.
        val uid = Firebase.auth.currentUser!!.uid
        doc("devices/tablet-7").set(mapOf("ownerUid" to uid, "name" to "Kid's tablet", "model" to "Tab S9"))
        doc("devices/other").set(mapOf("ownerUid" to "someone-else", "name" to "Stranger", "model" to "X1"))
        compose.open("Remote Control")
        compose.onNodeWithText("Kid's tablet").assertExists()
        compose.onNodeWithText("Stranger").assertDoesNotExist()
        // This phone's own document was written at sign-in with the account's uid and Build.MODEL.
        assertEquals(uid, thisDevice().read("ownerUid"))
        assertEquals(Build.MODEL, thisDevice().read("model"))

        // The button nearest the tablet's model line sets alarmActive on that device's document,
        // and its label then turns to Stop Alarm.
        compose.console { compose.nearest(hasClickAction(), "Tab S9").performClick() }
        assertEquals(true, doc("devices/tablet-7").read("alarmActive"))
        compose.nearest(hasClickAction(), "Tab S9").assertTextEquals("Stop Alarm")

        // This device's own listener rings its alarm while its flag is set, on a phone set to silent.
        TestSupport.app.getSystemService(AudioManager::class.java)!!.apply {
            setStreamVolume(AudioManager.STREAM_RING, 0, 0)
            setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)
        }
        val alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // Robolectric's media player must know the data source it will open, here 60 000 ms long
        // with no preparation delay, or playback fails instead of starting.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestSupport.app, alarmUri), ShadowMediaPlayer.MediaInfo(60_000, 0))
        // Index 1 is the second node showing Build.MODEL; its nearest button is this phone's alarm
        // control, and the press sets this device's own flag.
        compose.console { compose.nearest(hasClickAction(), Build.MODEL, 1).performClick() }
        // Reaches DeviceRegistry's static alarm field by reflection, so this line depends on that
        // private name and on the field holding a Ringtone.
        val ringtone = DeviceRegistry::class.java.getDeclaredField("alarm").apply { isAccessible = true }.get(null) as Ringtone
        assertTrue(ringtone.isPlaying)
        // The second press clears the flag on the document, and the listener stops the ringtone.
        compose.console { compose.nearest(hasClickAction(), Build.MODEL, 1).performClick() }
        assertEquals(false, thisDevice().read("alarmActive"))
        assertFalse(ringtone.isPlaying)
    }

    /** The grants are shown, re-read on return from settings; the button opens usage access. */
    @Test fun locationShowsTheGrantsAndOpensUsageAccessSettings() {
        // Fine location granted and usage access ignored: exactly one row reads Granted.
        shadowOf(TestSupport.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val appOps = TestSupport.app.getSystemService(AppOpsManager::class.java)!!
        // Usage access is the GET_USAGE_STATS app-op for this process's uid and package.
        fun usageAccess(mode: Int) =
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), TestSupport.app.packageName, mode)
        usageAccess(AppOpsManager.MODE_IGNORED)
        compose.open("Location & Tracking")
        compose.onAllNodesWithText("Granted").assertCountEquals(1)
        compose.onNodeWithText("Not granted").assertExists()
        compose.onNodeWithText("Open usage access settings").performClick()
        compose.waitForIdle()
        // The started intent is recorded by the shadow application rather than opening settings,
        // so its action can be checked.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(TestSupport.app).nextStartedActivity.action)

        usageAccess(AppOpsManager.MODE_ALLOWED)
        // Going down to STARTED and back up to RESUMED stands in for returning from settings. The
        // screen re-reads the grants on resume, so the count becomes 2.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        compose.onAllNodesWithText("Granted").assertCountEquals(2)
    }

    /** Battery from the sticky broadcast, storage of the data partition, the active network. */
    @Test fun deviceDetailsShowBatteryStorageAndNetwork() {
        val app = TestSupport.app
        // A sticky broadcast is what a null-receiver registration for ACTION_BATTERY_CHANGED
        // returns. Level 21 of scale 50 is 42 %, the temperature is in tenths of a degree (315 →
        // 31.5 °C), and charging while plugged into USB reads "Yes (USB)".
        @Suppress("DEPRECATION") app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315))
        // Data partition with 1000 total, 500 free and 250 available blocks. The expected strings
        // use 4096-byte blocks: 250 × 4096 is the available space and 1000 × 4096 the total.
        ShadowStatFs.registerStats(app.dataDir, 1000, 500, 250)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The active network gets Wi-Fi transport and the validated capability, shown as Wi-Fi and
        // Online.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        compose.open("Device Details")
        // performScrollTo fails when no node has the text, so scrolling to each value also asserts
        // that it is on the screen.
        for (text in listOf("42%", "Yes (USB)", "31.5 °C", Formatter.formatFileSize(app, 250L * 4096),
            Formatter.formatFileSize(app, 1000L * 4096), "Online", "Wi-Fi")) {
            compose.onNodeWithText(text).performScrollTo()
        }
    }

    /** A policy the console writes is enforced (app hidden) and its removal undone. */
    @Test fun consolePolicyHidesAnAppAndItsRemovalShowsItAgain() {
        val dpm = TestSupport.app.getSystemService(DevicePolicyManager::class.java)!!
        val admin = ComponentName(TestSupport.app, MdmDeviceAdmin::class.java)
        // backfillOnce seeded the website with this phone's settings.
        assertEquals(false, thisDevice().read("policies.installAppsBlocked"))

        // The package is installed first, so the hidden policy names a package the package manager
        // knows.
        shadowOf(TestSupport.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.game" })
        // A write of the list as the console would make it; the device's listener applies it
        // through DevicePolicyManager.
        compose.console { thisDevice().update("policies.hiddenPackages", listOf("com.example.game")) }
        assertTrue(dpm.isApplicationHidden(admin, "com.example.game"))
        compose.await("Policies updated from console") // PolicyEvents reloaded the dashboard

        // arrayRemove drops the one element, leaving an empty list, and the listener unhides the
        // package that is no longer listed.
        compose.console { thisDevice().update("policies.hiddenPackages", FieldValue.arrayRemove("com.example.game")) }
        assertFalse(dpm.isApplicationHidden(admin, "com.example.game"))
    }

    /** The phone's own rename comes back from the document and is kept for the next start. */
    @Test fun renameOutlivesARestart() {
        compose.await("Save name")
        // The text field nearest the caption is the device name field.
        compose.nearest(hasSetTextAction(), "Device name shown on the website").performTextReplacement("Kid's phone")
        compose.console { compose.onNodeWithText("Save name").performScrollTo().performClick() }
        // Stopping the registry and starting it again after RemotePolicies.init plays a new
        // process on the same Firestore data.
        DeviceRegistry.stop()
        RemotePolicies.init(TestSupport.app)  // a new process: the stored name, then the listener
        DeviceRegistry.start(TestSupport.app)
        TestSupport.idle()
        // After the restarted listener's first sync, the document still holds the new name, so the
        // restart did not write an older name back.
        assertEquals("Kid's phone", thisDevice().read("name"))
    }

    /** Remote-only mode from the console replaces the app with the managed screen until lifted. */
    @Test fun consoleRemoteOnlyShowsTheManagedScreenUntilLifted() {
        compose.console { thisDevice().update("policies.remoteOnly", true) }
        compose.onNodeWithText("Managed remotely").assertExists()
        // The mode is also kept in the mdm_remote_mode preferences under remote_only.
        assertTrue(TestSupport.app.getSharedPreferences("mdm_remote_mode", 0).getBoolean("remote_only", false))
        compose.console { thisDevice().update("policies.remoteOnly", false) }
        compose.onNodeWithText("Managed remotely").assertDoesNotExist()
        // Once the flag is false the managed screen is gone and the dashboard's Organization tile
        // is back.
        compose.onNodeWithText("Organization").assertExists()
    }
}

/** An account that owns an organization attaches its new device to it at sign-in. */
@RunWith(AndroidJUnit4::class)
class OwnedOrgAutoJoinTest {

    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The app starts signed out. The seed creates an org owned by the address that
     * TestSupport.signIn uses by default and then signs in, all before the activity launches.
     */
    @get:Rule val chain: RuleChain =
        RuleChain.outerRule(AppStateRule(signedIn = false))
            .around(FreshProcess { seedOrg(owner = "parent@example.com"); TestSupport.signIn() }).around(compose)

    @Test fun ownedOrganizationIsJoinedAutomatically() {
        // Auto-join runs asynchronously after sign-in, so the device document is polled for up to
        // 10 s.
        compose.waitUntil(10_000) { thisDevice().read("orgId") == "acme" }
        compose.open("Organization")
        compose.onNodeWithText("This phone belongs to Acme School").assertExists()
    }
}
