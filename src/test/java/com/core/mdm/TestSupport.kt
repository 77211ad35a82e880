/*
 * Gives the tests one reset-and-start path. AppStateRule calls resetSingletons to clear
 * process-wide objects and re-run MdmApplication.onCreate, then optionally makes MdmDeviceAdmin
 * device owner and signs in, all before any activity rule launches. app, idle and guardOn are the
 * shared handles the test classes use for the Application, for draining the main looper and for
 * reporting the guard service as enabled.
 */
package com.core.mdm

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.view.accessibility.AccessibilityManager
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.core.mdm.content.ScreenGuardService
import com.core.mdm.firebase.DeviceRegistry
import com.core.mdm.org.OrgState
import com.core.mdm.ws.WsCommandClient
import com.google.android.signin.GoogleSignInProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Shared test plumbing: the app under test, a clean start, sign-in and device owner. */
object TestSupport {
    /**
     * A getter, so every read returns the current test's Application, not the one from an earlier
     * test.
     */
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Runs every task on the main looper that is due at the current clock, without moving time
     * forward.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Process-wide singletons outlive one test's Application under Robolectric: drop them, then
     * start the app again as a new process does (its auth state listener went with the stand-in's).
     */
    fun resetSingletons() {
        // Both are stopped first, so no listener or socket from the last test fires into the reset
        // state.
        DeviceRegistry.stop()
        WsCommandClient.stop()
        // The shared factory would hand view models an earlier test's Application.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        // OrgState's static flags are set back by reflection, so these names must match its
        // declared fields.
        for ((name, value) in listOf("started" to false, "listeningTo" to null, "listener" to null, "autoJoinTried" to false)) {
            OrgState::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        // Auth and Firestore are cleared before onCreate starts the app again.
        Firebase.auth.resetForTests()
        Firebase.firestore.resetForTests()
        GoogleSignInProvider.setAccount(null)
        // Each class's static INSTANCE field is nulled by reflection, so all three classes must
        // declare one.
        for (cls in listOf("com.core.mdm.vpn.DnsFilter", "com.core.mdm.vpn.FilterSettings",
            "com.core.mdm.vpn.BlocklistRepository")) {
            Class.forName(cls).getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        }
        (app as MdmApplication).onCreate()
    }

    /**
     * check() reads isSuccessful at once, so it throws unless account creation completed
     * successfully on this call. idle() then lets the auth state listeners run.
     */
    fun signIn(email: String = "parent@example.com", password: String = "secret123") {
        check(Firebase.auth.createUserWithEmailAndPassword(email, password).isSuccessful)
        idle()
    }

    /** The screen guard service on, as Robolectric's AccessibilityManager reports it. */
    fun guardOn() = shadowOf(app.getSystemService(AccessibilityManager::class.java))
        .setEnabledAccessibilityServiceList(listOf(AccessibilityServiceInfo().apply {
            // Only this component is reported, replacing any earlier list.
            componentName = ComponentName(app, ScreenGuardService::class.java)
        }))

    /** What the host does when the app is provisioned: MdmDeviceAdmin becomes device owner. */
    fun makeDeviceOwner(context: Context = app) {
        val admin = ComponentName(context, MdmDeviceAdmin::class.java)
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        // Made an active admin first, then the device owner.
        shadowOf(dpm).setActiveAdmin(admin)
        shadowOf(dpm).setDeviceOwner(admin)
    }
}

/** Runs before the activity starts: a clean slate, then optionally signed in and device owner. */
class AppStateRule(private val signedIn: Boolean = true, private val deviceOwner: Boolean = false) :
    ExternalResource() {
    /**
     * Order: reset, then device owner, then sign-in, so any sign-in listener already sees device
     * owner set.
     */
    override fun before() {
        TestSupport.resetSingletons()
        if (deviceOwner) TestSupport.makeDeviceOwner()
        if (signedIn) TestSupport.signIn()
    }
}
