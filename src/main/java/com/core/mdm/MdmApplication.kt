package com.core.mdm

import android.app.Application
import android.util.Log
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.core.mdm.content.GuardPolicy
import com.core.mdm.firebase.DeviceRegistry
import com.core.mdm.firebase.RemotePolicies
import com.core.mdm.org.OrgState
import com.core.mdm.policy.DevicePolicyHelper
import com.core.mdm.policy.RemoteModeState
import com.core.mdm.security.PinManager
import com.core.mdm.settings.ThemePrefs
import com.core.mdm.vpn.DnsFilterLauncher
import com.core.mdm.worker.PolicyEnforcementWorker
import com.core.mdm.ws.WsCommandClient
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MdmApplication : Application() {

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope; IO keeps policy calls
     * off the main thread.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()

        // Touch the security singleton early so it is created at startup.
        PinManager.getInstance(this)
        OrgState.init(this)
        RemotePolicies.init(this)
        GuardPolicy.init(this)
        ThemePrefs.init(this)
        RemoteModeState.init(this)
        // Pre-grant notifications as Device Owner.
        NotificationAccess.grantAsOwner(this)
        // A new process (boot, update, kill) brings the DNS filter back up while it is switched on.
        DnsFilterLauncher.startIfEnabled(this)
        // The device document's listener and the command channel run while someone is signed in,
        // whatever started the process (the user, boot, the worker, the VPN).
        Firebase.auth.addAuthStateListener {
            if (it.currentUser != null) {
                DeviceRegistry.start(this)
                WsCommandClient.start(this)
            } else {
                DeviceRegistry.stop()
                WsCommandClient.stop()
            }
        }

        val helper = DevicePolicyHelper.getInstance(this)

        // Baseline and scheduled enforcement are only set up while the admin is active.
        if (helper.isAdminActive()) {
            // Re-assert baseline on process start.
            appScope.launch {
                helper.applyBaselineRestrictions()
                Log.i("MdmApplication", "Baseline restrictions re-applied on process start")
            }

            // Enqueue policy enforcement every 6 hours via WorkManager.
            val request = PeriodicWorkRequest.Builder(PolicyEnforcementWorker::class.java, 6, TimeUnit.HOURS)
                .build()
            // KEEP leaves an existing schedule in place, so each process start does not restart
            // the six-hour period.
            WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                "policy_enforcement",
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }
    }
}
