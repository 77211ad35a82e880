/*
 * Runs as a background job that re-applies device policy while the app is still an active admin.
 * On the IO dispatcher, each run applies baseline restrictions, then time limits, an install sweep
 * and an update check, in that order. When the admin is inactive nothing is touched and the run
 * still reports success.
 */
package com.core.mdm.worker

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.core.mdm.firebase.RemotePolicies
import com.core.mdm.policy.AppTimeLimits
import com.core.mdm.policy.DevicePolicyHelper
import com.core.mdm.policy.InstallGuard
import com.core.mdm.update.AppUpdater

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Revisa si el admin activo sigue vigente y, en ese caso, re-aplica el
 * baseline mínimo de restricciones.
 */
class PolicyEnforcementWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val dpm = DevicePolicyHelper.getInstance(applicationContext)
        // Every step is skipped when the admin is inactive, yet success is still returned below,
        // so the schedule keeps running.
        if (dpm.isAdminActive()) {
            dpm.applyBaselineRestrictions()
            Log.i(TAG, "Baseline restrictions re-enforced")
            // Apps that ran over their daily limit since it was set are paused, and released the
            // next day; apps installed after the installer allowlist went on are swept.
            AppTimeLimits.enforce(applicationContext, RemotePolicies.policies.value)
            InstallGuard.sweep(applicationContext)
            // Self-update check: needs Device Owner and is throttled to this worker's 6 h period.
            AppUpdater.checkAndInstall(applicationContext)
        }
        Result.success()
    }

    companion object { private const val TAG = "PolicyEnforcementWorker" }
}
