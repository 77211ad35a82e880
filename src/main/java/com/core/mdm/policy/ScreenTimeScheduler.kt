/*
 * Keeps a daily screen-time window and turns it into two broadcasts to ScreenTimeReceiver that
 * repeat every day. save and load store the enabled flag and the "HH:mm" start and end strings in
 * private preferences. schedule first clears any alarms, then locks at the end time and unlocks at
 * the start time. schedule and cancel both build their PendingIntents through pi, so the same
 * action and request code let cancel find what schedule set.
 */
package com.core.mdm.policy

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.Calendar
import kotlin.Pair
import kotlin.Triple

/**
 * Screen-time lock scheduler.
 *
 * Stores start/end times via SharedPreferences, then registers two repeating
 * alarms that fire ScreenTimeReceiver with a lock or unlock action.
 */
object ScreenTimeScheduler {

    private const val TAG       = "ScreenTimeScheduler"
    private const val PREFS     = "screen_time_prefs"
    private const val KEY_START = "start"
    private const val KEY_END   = "end"
    private const val KEY_ON    = "enabled"

    const val ACTION_LOCK   = "com.core.mdm.screentime.LOCK"
    const val ACTION_UNLOCK = "com.core.mdm.screentime.UNLOCK"

    // ── Persist ───────────────────────────────────────────────────────────────

    fun save(ctx: Context, enabled: Boolean, start: String, end: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ON, enabled)
            .putString(KEY_START, start)
            .putString(KEY_END, end)
            .apply()
    }

    /**
     * If nothing is stored, this returns disabled, "07:00" and "21:00".
     */
    fun load(ctx: Context): Triple<Boolean, String, String> {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Triple(
            p.getBoolean(KEY_ON, false),
            p.getString(KEY_START, "07:00") ?: "07:00",
            p.getString(KEY_END,   "21:00") ?: "21:00"
        )
    }

    // ── Schedule / cancel ─────────────────────────────────────────────────────

    fun schedule(ctx: Context, start: String, end: String) {
        // Clearing both alarms first means a new window does not leave the previous pair active.
        cancel(ctx)
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Lock fires at "end" time
        scheduleDailyAt(ctx, am, ACTION_LOCK,   parseHhMm(end))
        // Unlock fires at "start" time
        scheduleDailyAt(ctx, am, ACTION_UNLOCK, parseHhMm(start))

        Log.i(TAG, "Scheduled: active $start – $end")
    }

    fun cancel(ctx: Context) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pi(ctx, ACTION_LOCK))
        am.cancel(pi(ctx, ACTION_UNLOCK))
        Log.i(TAG, "Alarms cancelled")
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun scheduleDailyAt(ctx: Context, am: AlarmManager, action: String, cal: Calendar) {
        // If time has already passed today, push to tomorrow
        if (cal.timeInMillis <= System.currentTimeMillis()) {
            // At 22:30 with an end of "21:00", the lock time has passed, so it first fires at
            // 21:00 tomorrow. A time equal to now also moves a day ahead.
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }
        am.setRepeating(
            AlarmManager.RTC_WAKEUP,
            cal.timeInMillis,
            AlarmManager.INTERVAL_DAY,
            pi(ctx, action)
        )
    }

    /**
     * The request code is action.hashCode(), so lock and unlock each get their own PendingIntent.
     * cancel rebuilds them from the same action, which is how it matches the alarms set by
     * scheduleDailyAt.
     */
    fun pi(ctx: Context, action: String): PendingIntent {
        val intent = Intent(ctx, ScreenTimeReceiver::class.java).setAction(action)
        return PendingIntent.getBroadcast(
            ctx, action.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * A missing or non-numeric field becomes 0: "8" gives 08:00 and "x:30" gives 00:30. The date
     * stays today.
     */
    private fun parseHhMm(hhmm: String): Calendar {
        val parts = hhmm.split(":")
        return Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, parts.getOrNull(0)?.toIntOrNull() ?: 0)
            set(Calendar.MINUTE,      parts.getOrNull(1)?.toIntOrNull() ?: 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
    }

    /**
     * Each value is padded to two digits, so format(7, 5) gives "07:05".
     */
    fun format(hour: Int, minute: Int) = "%02d:%02d".format(hour, minute)
    /**
     * This uses the same zero fallback as parseHhMm, with no range check: "25:99" yields (25, 99).
     */
    fun parse(hhmm: String): Pair<Int,Int> {
        val p = hhmm.split(":")
        return Pair(p.getOrNull(0)?.toIntOrNull() ?: 0, p.getOrNull(1)?.toIntOrNull() ?: 0)
    }
}
