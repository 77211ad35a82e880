/*
 * Drives the Parental Controls, App Manager, Time Limits and Kiosk Mode screens of MainActivity
 * and checks each action in the DevicePolicyManager, AlarmManager, UserManager and ActivityManager
 * shadows and in the device document's policies. Each test starts from AppStateRule's reset with
 * sign-in and device owner. The fresh rule then clears the lock task mode, aligns the clock with
 * the wall clock and installs two launchable apps before the activity launches. Helpers find rows
 * by text and the switch nearest a title, and they drive dialogs by stepping the looper and frame
 * clocks by hand where Compose never idles.
 */
package com.core.mdm.apps

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Process
import android.os.UserManager
import android.provider.Settings
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.core.mdm.AppStateRule
import com.core.mdm.MainActivity
import com.core.mdm.MdmDeviceAdmin
import com.core.mdm.TestSupport
import com.core.mdm.TestSupport.app
import com.core.mdm.firebase.EnrollmentManager
import com.core.mdm.policy.ScreenTimeScheduler
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import java.time.Duration
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

private typealias Compose = AndroidComposeTestRule<*, MainActivity>

private const val GAME = "com.example.game"
private const val NOTES = "com.example.notes"
private const val WHATSAPP = "com.whatsapp"

/**
 * Reified, so the class is known at the call site; the !! fails at once if there is no such
 * service.
 */
internal inline fun <reified T> svc(): T = app.getSystemService(T::class.java)!!

/**
 * Getters, so each use goes through the current test's Application.
 */
internal val dpm get() = svc<DevicePolicyManager>()
internal val admin get() = ComponentName(app, MdmDeviceAdmin::class.java)
/**
 * The shadow, used to list, cancel and fire scheduled alarms.
 */
internal val alarms get() = shadowOf(svc<AlarmManager>())

/** An installed app with a launcher entry, as the package manager lists it. */
internal fun install(pkg: String, label: String) {
    // Installs the package with its label, then adds a Main activity with a MAIN/LAUNCHER filter
    // so launcher queries return it.
    val pm = shadowOf(app.packageManager)
    pm.installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })
    val main = ComponentName(pkg, "$pkg.Main")
    // IfNotPresent keeps a second install of the same package from adding the activity twice.
    pm.addActivityIfNotPresent(main)
    pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/** Robolectric's System.currentTimeMillis starts near 0 while Calendar reads the wall clock: align them. */
internal fun wallClock() = ShadowSystemClock.advanceBy(
    Duration.ofMillis(Calendar.getInstance().timeInMillis - System.currentTimeMillis()))

/**
 * Sets the GET_USAGE_STATS app-op for this uid and package to allowed or ignored.
 */
internal fun usageAccess(allowed: Boolean) = shadowOf(svc<AppOpsManager>()).setMode(
    AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName,
    if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)

/** [minutes] of foreground use of [pkg] since midnight. */
internal fun usedToday(pkg: String, minutes: Int) {
    // One daily bucket covering the last minute, holding minutes × 60 000 ms of foreground time:
    // 90 gives 5 400 000 ms.
    val now = System.currentTimeMillis()
    shadowOf(svc<UsageStatsManager>()).addUsageStats(
        UsageStatsManager.INTERVAL_DAILY,
        UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(now - 60_000)
            .setLastTimeStamp(now).setTotalTimeInForeground(minutes * 60_000L).build())
}

internal fun suspended(pkg: String) = dpm.isPackageSuspended(admin, pkg)

private fun deviceDoc() = Firebase.firestore.collection("devices").document(EnrollmentManager.getHardwareId(app))

/**
 * A dotted path into the policies map; get().result is read at once, so the read must already be
 * complete.
 */
private fun policy(key: String): Any? = deviceDoc().get().result.get("policies.$key")

/**
 * Unmerged tree and substring match, so text inside merged rows and longer messages is still
 * found; waits up to 5 s.
 */
private fun Compose.await(text: String) = waitUntil(5_000) {
    onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
}

/**
 * The opposite wait: passes once no node holds the text, or fails after 5 s.
 */
private fun Compose.gone(text: String) = waitUntil(5_000) {
    onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
}

/** From the dashboard, the tile a user taps. */
private fun Compose.open(tile: String) {
    // The DANGER ZONE text marks the dashboard as loaded before the tile is looked up.
    await("DANGER ZONE")
    onNodeWithText(tile).performScrollTo().performClick()
    waitForIdle()
}

/** Robolectric's looper clock and Compose's frame clock, moved on together by hand. */
private fun Compose.pump() = repeat(60) {
    ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
    mainClock.advanceTimeByFrame()
}

/**
 * Under Robolectric, Compose never idles while a dialog's text field holds focus, so while the
 * limit dialog is open the clocks are moved by hand: tap [opener], check [title], then [taps].
 */
private fun Compose.dialog(opener: String, title: String, vararg taps: String) {
    // Auto-advance off, so no step waits for an idle that never comes while the field has focus;
    // it is turned back on after the last tap.
    mainClock.autoAdvance = false
    onNodeWithText(opener).performClick()
    pump()
    onNodeWithText(title, substring = true).assertExists()
    // A pump after each tap, so the dialog reacts before the next tap.
    taps.forEach { onNodeWithText(it).performClick(); pump() }
    mainClock.autoAdvance = true
}

/**
 * Both wait for idle after the click, so they suit screens without a focused dialog field.
 */
private fun Compose.tap(text: String) = onNodeWithText(text).performClick().also { waitForIdle() }

private fun Compose.scrollTap(text: String) = onNodeWithText(text).performScrollTo().performClick().also { waitForIdle() }

/** The switch on the same row as [title]. */
private fun Compose.switchOf(title: String): SemanticsNodeInteraction {
    // Scrolled into view first, because off-screen rows of a lazy list are not composed; the
    // switch whose centre is nearest that height is taken.
    val y = onNodeWithText(title).performScrollTo().fetchSemanticsNode().boundsInRoot.center.y
    val id = onAllNodes(isToggleable()).fetchSemanticsNodes()
        .minBy { abs(it.boundsInRoot.center.y - y) }.id
    // Matched by id, so the interaction stays on that one switch.
    return onNode(SemanticsMatcher("switch of $title") { it.id == id })
}

/**
 * Lock task mode is one state of the system; Robolectric keeps it per ActivityManager instance, so
 * the activity's startLockTask would not be seen through the application's ActivityManager.
 */
@Implements(ActivityManager::class)
class SystemLockTaskShadow : ShadowActivityManager() {
    /**
     * Writes the shared companion field, so every ActivityManager instance reports the same mode.
     */
    override fun setLockTaskModeState(state: Int) { mode = state }
    @Implementation override fun getLockTaskModeState(): Int = mode
    /**
     * Static, and so carried between tests until fresh sets it back.
     */
    companion object { var mode = ActivityManager.LOCK_TASK_MODE_NONE }
}

/** Parental, apps, time limits and kiosk screens from MainActivity, signed in, this app device owner. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h800dp")
class ParentalAppsJobsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /** A clock and installed apps for each test. */
    private val fresh = object : ExternalResource() {
        override fun before() {
            // Resets the shared lock task mode that a previous kiosk test may have left set.
            SystemLockTaskShadow.mode = ActivityManager.LOCK_TASK_MODE_NONE
            wallClock()
            install(GAME, "Space Game")
            install(NOTES, "Notes")
        }
    }

    /**
     * Reset, sign-in and device owner first, then clock and apps, then the activity, which sees
     * both apps on its first load.
     */
    @get:Rule val chain: RuleChain =
        RuleChain.outerRule(AppStateRule(signedIn = true, deviceOwner = true)).around(fresh).around(compose)

    @Test fun parentalScheduleLocksAtTheEndAndBlocksEmailAndSms() {
        // An email app is installed, so Block email apps has something to hide.
        install("com.google.android.gm", "Gmail")
        compose.open("Parental Controls")
        compose.switchOf("Screen time schedule").performClick()
        // Turning the schedule on shows its default 07:00–21:00 window.
        compose.await("Screen time active: 07:00 – 21:00")
        // The end time moved to 22:00 with the picker: the lock alarm follows.
        compose.scrollTap("End")
        // The time picker's hour is chosen by its content description.
        compose.onNodeWithContentDescription("22 hours").performClick()
        compose.tap("Set")
        compose.await("Screen time active: 07:00 – 22:00")
        // The lock alarm is the one whose PendingIntent carries ACTION_LOCK; there are two alarms
        // in all.
        val lock = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == ScreenTimeScheduler.ACTION_LOCK }
        assertEquals(2, alarms.scheduledAlarms.size)
        // It triggers at hour 22 local time and repeats once a day.
        assertEquals(22, Calendar.getInstance().apply { timeInMillis = lock.triggerAtMs }[Calendar.HOUR_OF_DAY])
        assertEquals(AlarmManager.INTERVAL_DAY, lock.intervalMs)

        // Firing it and draining the looper runs the lock, seen as the keyguard reporting the
        // device locked.
        alarms.fireAlarm(lock)
        TestSupport.idle()
        assertTrue(svc<KeyguardManager>().isDeviceLocked)
        // A reboot drops the alarms; BOOT_COMPLETED sets them again.
        alarms.scheduledAlarms.forEach { svc<AlarmManager>().cancel(it.operation!!) }
        // Cancelling every alarm plays a reboot.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        TestSupport.idle()
        // Both alarms are scheduled again, the same count as before.
        assertEquals(2, alarms.scheduledAlarms.size)

        compose.switchOf("Block email apps").performClick()
        compose.await("Email apps hidden")
        // The email app is hidden through DevicePolicyManager.
        assertTrue(dpm.isApplicationHidden(admin, "com.google.android.gm"))
        compose.switchOf("Block SMS").performClick()
        compose.await("SMS blocked")
        // SMS is blocked through a user restriction.
        assertTrue(svc<UserManager>().hasUserRestriction(UserManager.DISALLOW_SMS))
    }

    @Test fun appsHidePauseRestoreAllAndUnblockARule() {
        install(WHATSAPP, "WhatsApp")
        // Written straight to the document before the screen opens; idle lets the listener suspend
        // the package.
        deviceDoc().update(mapOf("policies.whatsappBlocked" to true))  // as the website writes it
        TestSupport.idle()
        compose.open("App Manager")
        // WhatsApp is held by the remote rule: the Managed tab opens on it.
        compose.await("By \"Block WhatsApp\"")
        // A package held by the rule is suspended, not hidden.
        assertTrue(suspended(WHATSAPP))

        compose.tap("All apps")
        // Tapping a row opens its actions; Hide hides the package from the launcher and records it
        // in hiddenPackages.
        compose.tap("Space Game")
        compose.tap("Hide")
        compose.await("Space Game hidden from the home screen")
        assertTrue(dpm.isApplicationHidden(admin, GAME))
        assertEquals(listOf(GAME), policy("hiddenPackages"))
        compose.tap("Space Game")
        compose.tap("Unhide")
        compose.await("Space Game is visible again")
        assertFalse(dpm.isApplicationHidden(admin, GAME))
        compose.tap("Notes")
        // Pause suspends the package and records it in blockedPackages.
        compose.tap("Pause")
        compose.await("Notes paused")
        assertTrue(suspended(NOTES))
        assertEquals(listOf(NOTES), policy("blockedPackages"))
        // The tab counts managed apps: the WHATSAPP package held by its rule, plus the paused
        // Notes.
        compose.tap("Managed (2)")
        compose.tap("Unpause")  // the row's own button, for an app no rule holds
        compose.await("Notes restored")
        assertFalse(suspended(NOTES))
        // Notes is paused again, so Show all has an app to restore.
        compose.tap("All apps")
        compose.tap("Notes")
        compose.tap("Pause")
        compose.await("Notes paused")

        compose.tap("Managed (2)")
        compose.tap("Show all")
        // Show all asks first; after the confirmation, only the apps no rule holds are unpaused.
        compose.tap("Yes, show and unpause them")
        compose.await("All apps restored")
        assertFalse(suspended(NOTES))
        assertTrue(suspended(WHATSAPP))  // a rule's apps stay until the rule is off
        // blockedPackages empties, while the rule's own flag stays set.
        assertEquals(emptyList<String>(), policy("blockedPackages"))

        compose.await("Unblock")  // the list reloads after the message
        compose.tap("Unblock")
        // Unblock also asks first; confirmed, the rule's flag becomes false and its package is
        // unsuspended.
        compose.tap("Yes, unblock it")
        compose.await("Block WhatsApp turned off")
        assertFalse(suspended(WHATSAPP))
        assertEquals(false, policy("whatsappBlocked"))
        // Nothing is left managed once the rule is off.
        compose.await("No hidden or paused apps")
    }

    @Test fun timeLimitsNoticeThenAddEditRemove() {
        // Usage access is off, and 90 minutes of game use today are recorded, so a 60-minute limit
        // is already exceeded when it is set.
        usageAccess(false)
        usedToday(GAME, 90)
        compose.open("Time Limits")
        compose.await("USAGE ACCESS NEEDED")
        compose.tap("Allow usage access")
        // The button starts the usage access settings activity, recorded by the shadow.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        usageAccess(true)
        // The resume makes the screen read the permission again, so the notice goes.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.gone("USAGE ACCESS NEEDED")

        compose.dialog("Space Game", "Daily limit for Space Game", "SAVE")  // 60 min, 90 used: paused
        compose.await("Paused — 60 min used up today")
        assertTrue(suspended(GAME))
        // The limit is stored in minutes as a Long, keyed by package in appTimeLimits.
        assertEquals(60L, (policy("appTimeLimits") as Map<*, *>)[GAME])

        // The paused row reopens the dialog. The 120m choice raises the limit above the 90 minutes
        // used, so the app is unsuspended.
        compose.dialog("Paused — 60 min used up today", "Daily limit for Space Game", "120m", "SAVE")
        compose.await("90 of 120 min used today")
        assertFalse(suspended(GAME))

        // Removing the limit drops the entry, leaving an empty map in the document.
        compose.onNodeWithContentDescription("Remove limit").performClick()
        compose.gone("90 of 120")
        assertEquals(emptyMap<String, Any>(), policy("appTimeLimits"))
    }

    /** The tab picks the list, the search (trimmed, any case, label or package) narrows it. */
    @Test fun appsTabsAndSearchFilter() {
        compose.open("App Manager")
        compose.await("Space Game")  // nothing managed yet: the All apps tab
        compose.onNodeWithText("Notes").assertExists()
        val search = compose.onNode(hasSetTextAction())
        // Spaces around the query and upper case still match the label "Space Game".
        search.performTextInput("  GAME ")
        compose.gone("Notes")
        compose.onNodeWithText("Space Game").assertExists()
        // A package fragment also matches, by package name.
        search.performTextReplacement("example.notes")
        compose.gone("Space Game")
        compose.onNodeWithText("Notes").assertExists()
        // The Managed tab has nothing, so with a filter the no-match text shows, and with an empty
        // filter the empty-tab text shows.
        compose.tap("Managed (0)")
        compose.await("No apps match your search")
        search.performTextReplacement("")
        compose.await("No hidden or paused apps")
    }

    /**
     * With the shared shadow, the activity's lock task mode is visible through any
     * ActivityManager.
     */
    @Config(shadows = [SystemLockTaskShadow::class])
    @Test fun kioskAllowlistAndLockTask() {
        compose.open("Kiosk Mode")
        compose.await("Lock task mode is inactive")
        // Typed into the field labelled Package name.
        compose.onNodeWithText("Package name").performTextInput(GAME)
        compose.tap("Add")
        compose.await("$GAME can run in kiosk mode")
        // The allowlist now holds only the game.
        assertEquals(listOf(GAME), dpm.getLockTaskPackages(admin).toList())

        compose.tap("Start")
        compose.await("Lock task mode is active")
        val am = compose.activity.getSystemService(ActivityManager::class.java)!!
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)
        // Starting puts this app's package after the allowlisted one: [game, this app].
        assertEquals(listOf(GAME, app.packageName), dpm.getLockTaskPackages(admin).toList())
        compose.tap("Stop")
        compose.await("Lock task mode is inactive")
        // Stop brings the mode back to none.
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)

        // The first Remove button removes the game, leaving only this app's package.
        compose.onAllNodesWithContentDescription("Remove")[0].performClick()
        compose.await("$GAME removed")
        assertEquals(listOf(app.packageName), dpm.getLockTaskPackages(admin).toList())
    }
}
