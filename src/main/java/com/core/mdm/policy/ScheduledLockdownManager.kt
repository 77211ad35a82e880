/*
 * Sets and cancels two daily repeating RTC_WAKEUP alarms that broadcast the lock and unlock
 * actions to this app's own package. schedule cancels any earlier pair and then sets each alarm
 * from an "hours:minutes" string. cancel finds the registered alarms by building PendingIntents
 * again with the same action, package and request code.
 */
package com.core.mdm.policy

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.Calendar

/**
 * Schedules a lockdown window using AlarmManager.
 * At the lock time the device is locked; the unlock time marks the end of the lockdown.
 */
object ScheduledLockdownManager {
    private const val TAG = "ScheduledLockdownMgr"
    private const val REQ_LOCK = 3010
    private const val REQ_UNLOCK = 3011
    const val ACTION_LOCK = "com.core.mdm.scheduled.LOCK"
    const val ACTION_UNLOCK = "com.core.mdm.scheduled.UNLOCK"

    fun schedule(context: Context, lockTime: String, unlockTime: String) {
        cancel(context)
        setDailyAlarm(context, lockTime, ACTION_LOCK, REQ_LOCK)
        setDailyAlarm(context, unlockTime, ACTION_UNLOCK, REQ_UNLOCK)
        Log.i(TAG, "Scheduled lockdown: lock at $lockTime, unlock at $unlockTime")
    }

    fun cancel(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(buildIntent(context, ACTION_LOCK, REQ_LOCK))
        alarmManager.cancel(buildIntent(context, ACTION_UNLOCK, REQ_UNLOCK))
        Log.i(TAG, "Scheduled lockdown cancelled")
    }

    private fun setDailyAlarm(context: Context, time: String, action: String, reqCode: Int) {
        // Pieces that are not numbers are dropped before the size check, so "7:x:30" gives [7, 30]
        // and is set as 07:30; only the first two numbers are used.
        val parts = time.split(":").mapNotNull { it.toIntOrNull() }
        if (parts.size < 2) { Log.w(TAG, "Invalid time: $time"); return }

        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, parts[0])
            set(Calendar.MINUTE, parts[1])
            set(Calendar.SECOND, 0)
            // Moves the first trigger to tomorrow once today's time has passed. For example,
            // scheduling "08:00" at 09:15 first fires at 08:00 the next day; milliseconds are kept
            // from the current time.
            if (before(Calendar.getInstance())) add(Calendar.DAY_OF_YEAR, 1)
        }
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Repeats every day; on API 19 and later repeating alarms are inexact.
        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP, cal.timeInMillis, AlarmManager.INTERVAL_DAY,
            buildIntent(context, action, reqCode)
        )
    }

    private fun buildIntent(context: Context, action: String, reqCode: Int): PendingIntent {
        val intent = Intent(action).setPackage(context.packageName)
        return PendingIntent.getBroadcast(context, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
