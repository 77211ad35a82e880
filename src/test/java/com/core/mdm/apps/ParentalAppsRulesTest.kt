/*
 * Checks the parental rules on a device-owner build with nobody signed in. It covers the
 * screen-time scheduler's two daily alarms, how scheduling again replaces them and how cancel
 * clears them. It also covers how per-app minute limits, read from a policy map, become paused and
 * released packages. The second test adds the app blocklist to show that a raised limit never
 * releases an app another rule still blocks.
 */
package com.core.mdm.apps

import android.app.AlarmManager
import android.app.KeyguardManager
import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.core.mdm.AppStateRule
import com.core.mdm.TestSupport
import com.core.mdm.TestSupport.app
import com.core.mdm.policy.AppBlocker
import com.core.mdm.policy.AppTimeLimits
import com.core.mdm.policy.ScreenTimeScheduler
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The rules the screen-time schedule and time limits rest on: when its alarms come, which apps a limit pauses. */
@RunWith(AndroidJUnit4::class)
class ParentalAppsRulesTest {
    @get:Rule val state = AppStateRule(signedIn = false, deviceOwner = true)

    @Test fun screenTimeAlarmsComeAtTheNextStartAndEnd() {
        wallClock()
        val hour = 3_600_000L
        // Rounded down to the whole minute because HH:mm drops seconds. At 14:20:37 this is
        // 14:20:00, so the start is "15:20" today and the end is "13:20" tomorrow.
        val minute = System.currentTimeMillis() / 60_000 * 60_000
        val hhmm = SimpleDateFormat("HH:mm", Locale.ROOT)
        // The start is still ahead today, the end already passed: tomorrow. Again = replaced.
        repeat(2) { ScreenTimeScheduler.schedule(app, hhmm.format(minute + hour), hhmm.format(minute - hour)) }
        assertEquals(2, alarms.scheduledAlarms.size)
        // Keyed by each alarm's intent action; the size check above ensures that two distinct
        // actions survive the map.
        val byAction = alarms.scheduledAlarms.associateBy { shadowOf(it.operation).savedIntent.action }
        assertEquals(minute + hour, byAction.getValue(ScreenTimeScheduler.ACTION_UNLOCK).triggerAtMs)
        assertEquals(minute - hour + AlarmManager.INTERVAL_DAY, byAction.getValue(ScreenTimeScheduler.ACTION_LOCK).triggerAtMs)

        // While the schedule is off, the end time doesn't lock and a boot sets no alarm.
        alarms.fireAlarm(byAction.getValue(ScreenTimeScheduler.ACTION_LOCK))
        TestSupport.idle()
        assertFalse(svc<KeyguardManager>().isDeviceLocked)
        ScreenTimeScheduler.cancel(app)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        TestSupport.idle()
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test fun appsAtOrOverTheirLimitArePausedTheRestReleased() {
        wallClock()
        usageAccess(true)
        listOf("a.game", "a.notes", "a.chat").forEach { install(it, it) }
        // Used minutes: game exactly at its coming limit of 30, notes at double its limit of 5,
        // and this app far over its own.
        usedToday("a.game", 30)
        usedToday("a.notes", 10)
        usedToday(app.packageName, 100)
        fun limits(vararg l: Pair<String, Any>) = mapOf("appTimeLimits" to mapOf(*l))
        // Firestore's whole numbers are Longs; 0 or a non-number is no limit.
        assertEquals(mapOf("a.game" to 30), AppTimeLimits.readLimits(limits("a.game" to 30L, "a.notes" to 0, "a.chat" to "x")))

        AppTimeLimits.enforce(app, limits("a.game" to 30L, "a.notes" to 5, app.packageName to 5))
        assertTrue(suspended("a.game"))  // reaching the limit is over it
        assertTrue(suspended("a.notes"))
        assertFalse(suspended(app.packageName))  // never this app
        // Usage comes back in the limit map's order, game then notes, with the minutes recorded
        // above.
        assertEquals(listOf(30, 10), AppTimeLimits.todayUsage(app, mapOf("a.game" to 30, "a.notes" to 5)).map { it.usedMinutes })

        // Raised limits release their apps, except one another rule still blocks.
        AppBlocker.apply(app, mapOf("blockedPackages" to listOf("a.game")))
        // Game's 30 is now under 45 and notes' 10 under 20, so only the blocklist can still hold
        // one of them.
        AppTimeLimits.enforce(app, limits("a.game" to 45, "a.notes" to 20))
        assertFalse(suspended("a.notes"))
        assertTrue(suspended("a.game"))
    }
}
