/*
 * Handles the two scheduled lockdown broadcasts: the lock action locks the device at once through
 * DevicePolicyHelper, the unlock action is only logged, and any other action is ignored.
 */
package com.core.mdm.policy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class ScheduledLockdownReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "ScheduledLockdownRcvr"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val dpm = DevicePolicyHelper.getInstance(context)
        when (intent.action) {
            ScheduledLockdownManager.ACTION_LOCK -> {
                Log.i(TAG, "Scheduled lockdown — locking device")
                dpm.lockNow()
            }
            ScheduledLockdownManager.ACTION_UNLOCK -> {
                Log.i(TAG, "Scheduled lockdown ended — device unlockable")
                // Only logged; nothing else to do when the lockdown ends.
            }
        }
    }
}
