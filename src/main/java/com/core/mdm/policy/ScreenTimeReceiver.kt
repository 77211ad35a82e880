/*
 * Handles boot and the screen-time lock and unlock broadcasts using settings from
 * ScreenTimeScheduler.load. After boot it schedules again only when enabled, the lock action locks
 * the device only when enabled, and the unlock action is only logged.
 */
package com.core.mdm.policy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class ScreenTimeReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "ScreenTimeReceiver"
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        // Settings are read on every broadcast, so when the schedule is disabled a lock alarm that
        // still fires does nothing.
        val (enabled, startTime, endTime) = ScreenTimeScheduler.load(ctx)
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> {
                if (enabled) {
                    Log.i(TAG, "Boot — rescheduling screen time: $startTime – $endTime")
                    ScreenTimeScheduler.schedule(ctx, startTime, endTime)
                }
            }
            "com.core.mdm.screentime.LOCK" -> {
                if (enabled) {
                    Log.i(TAG, "Screen time end — locking device")
                    DevicePolicyHelper.getInstance(ctx).lockNow()
                }
            }
            "com.core.mdm.screentime.UNLOCK" -> {
                Log.i(TAG, "Screen time start — device available")
            }
        }
    }
}
