/*
 * Picks the single screen to show from Firebase sign-in state, the app-lock snapshot together with
 * whether a PIN is stored, the remote-only flag, and a saved route string. Sign-in is tracked by
 * an AuthStateListener registered for as long as this composable is in the composition. The route
 * survives configuration changes through rememberSaveable. The branches are tested in a fixed
 * order, so being signed out outranks the lock, and the lock outranks remote-only mode.
 */
package com.core.mdm.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.core.mdm.policy.RemoteModeState
import com.core.mdm.security.AppLockState
import com.core.mdm.security.PinManager
import com.core.mdm.ui.apps.AppsScreen
import com.core.mdm.ui.content.ContentRulesScreen
import com.core.mdm.ui.dashboard.DashboardScreen
import com.core.mdm.ui.filter.FilterScreen
import com.core.mdm.ui.kiosk.KioskScreen
import com.core.mdm.ui.limits.TimeLimitsScreen
import com.core.mdm.ui.location.LocationScreen
import com.core.mdm.ui.login.LoginScreen
import com.core.mdm.ui.org.OrgScreen
import com.core.mdm.ui.parental.ParentalScreen
import com.core.mdm.ui.pin.PinLockScreen
import com.core.mdm.ui.policies.PoliciesScreen
import com.core.mdm.ui.remote.RemoteControlScreen
import com.core.mdm.ui.remote.RemoteOnlyScreen
import com.core.mdm.ui.search.SettingsSearchScreen
import com.core.mdm.ui.setup.GuardSetupScreen
import com.core.mdm.ui.telemetry.TelemetryScreen
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

private const val DASHBOARD = "dashboard"

/**
 * The start's router: while signed out the screen guard setup, then (after its Next) the login
 * screen; the PIN lock while a PIN is set and the app is locked, the remote-only screen while
 * that mode is on, else the dashboard and the screens it opens by route.
 */
@Composable
fun AppRoot() {
    val context = LocalContext.current
    // Seeded from the current user, so the first frame is right before the listener reports
    // anything.
    var signedIn by remember { mutableStateOf(Firebase.auth.currentUser != null) }
    DisposableEffect(Unit) {
        val listener = FirebaseAuth.AuthStateListener { signedIn = it.currentUser != null }
        Firebase.auth.addAuthStateListener(listener)
        // Removing the listener on dispose stops auth changes from writing into a composition that
        // has gone.
        onDispose { Firebase.auth.removeAuthStateListener(listener) }
    }
    val lock by AppLockState.snapshot.collectAsState()
    // Leaving the app locks it again, so the PIN is asked for on return.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { AppLockState.lock() }
    val remoteOnly by RemoteModeState.remoteOnly.collectAsState()
    // The route is kept while the lock or remote-only screen shows, so the user comes back to the
    // same screen afterwards.
    var route by rememberSaveable { mutableStateOf(DASHBOARD) }
    // Each signed-out spell starts at the screen guard setup.
    var guardReady by rememberSaveable(signedIn) { mutableStateOf(false) }
    // Every screen's back action returns straight to the dashboard; there is no deeper back stack.
    val back = { route = DASHBOARD }

    when {
        !signedIn && !guardReady -> GuardSetupScreen(onReady = { guardReady = true })
        !signedIn -> LoginScreen()
        // The PIN check runs on each recomposition. A locked state with no PIN stored passes
        // through to the screens below. A null back action leaves no way out of the lock screen.
        lock.isLocked && PinManager.getInstance(context).isPinSet() -> PinLockScreen(onNavigateBack = null)
        remoteOnly -> RemoteOnlyScreen()
        else -> {
            // Enabled only away from the dashboard, so a system back press on the dashboard itself
            // falls through to the default behaviour.
            BackHandler(enabled = route != DASHBOARD, onBack = back)
            // Any route string without a match, including one passed from search, shows the
            // dashboard. pin_setup reuses PinLockScreen, this time with a back action.
            when (route) {
                "policies" -> PoliciesScreen(onNavigateBack = back, onNavigateToApps = { route = "apps" })
                "filter" -> FilterScreen(onNavigateBack = back)
                "parental" -> ParentalScreen(onNavigateBack = back)
                "apps" -> AppsScreen(onNavigateBack = back)
                "kiosk" -> KioskScreen(onNavigateBack = back)
                "time_limits" -> TimeLimitsScreen(onNavigateBack = back)
                "remote" -> RemoteControlScreen(onNavigateBack = back)
                "content_rules" -> ContentRulesScreen(onNavigateBack = back)
                "org" -> OrgScreen(onNavigateBack = back)
                "location" -> LocationScreen(onNavigateBack = back)
                "telemetry" -> TelemetryScreen(onNavigateBack = back)
                "pin_setup" -> PinLockScreen(onNavigateBack = back)
                "search" -> SettingsSearchScreen(onNavigateBack = back, onNavigate = { route = it })
                else -> DashboardScreen(onNavigate = { route = it })
            }
        }
    }
}
