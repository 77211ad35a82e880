package com.core.mdm.content

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityManager
import android.widget.Toast

import com.core.mdm.MdmDeviceAdmin

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the current content-guard configuration: which app sections must be hidden and
 * whether arbitrary browsers (WebViews) should be blocked.
 *
 * It's persisted to SharedPreferences so it survives process death. Readers (the
 * [ScreenGuardService], UI) just look at [current] or collect [state].
 */
object GuardPolicy {

    /**
     * All keys live in one private prefs file, which also holds the last-toast timestamp used by
     * notifyBlocked.
     */
    private const val PREFS = "mdm_guard"
    private const val KEY_SECTIONS = "sections"
    private const val KEY_WEBVIEW_GUARD = "webview_guard"
    private const val KEY_WEBVIEW_ALLOWED = "webview_allowed"

    private const val TAG = "GuardPolicy"

    data class Snapshot(
        val blockedSections: Set<String> = emptySet(),
        val webviewGuard: Boolean = false,
        val webviewAllowed: Set<String> = emptySet(),
    ) {
        /**
         * The allow-list alone guards nothing, because it only applies while webviewGuard is on.
         */
        val isEmpty: Boolean get() = blockedSections.isEmpty() && !webviewGuard
    }

    /**
     * Written by init/apply and read on the accessibility event thread; volatile makes each new
     * snapshot visible there without locking.
     */
    @Volatile
    var current: Snapshot = Snapshot()
        private set

    private val _state = MutableStateFlow(Snapshot())
    val state: StateFlow<Snapshot> = _state

    /** Restore the last-known config from prefs. */
    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val snap = Snapshot(
            blockedSections = prefs.getStringSet(KEY_SECTIONS, emptySet()) ?: emptySet(),
            webviewGuard = prefs.getBoolean(KEY_WEBVIEW_GUARD, false),
            webviewAllowed = prefs.getStringSet(KEY_WEBVIEW_ALLOWED, emptySet()) ?: emptySet(),
        )
        update(snap)
    }

    /**
     * Applies a content-guard policy map. Tolerant of missing keys so an absent value leaves
     * things disabled; non-string list entries are ignored.
     */
    fun apply(context: Context, policies: Map<String, Any?>) {
        // A missing key or a non-list value gives an empty set, and duplicate entries collapse
        // into one.
        val sections = (policies["blockedSections"] as? List<*>)?.filterIsInstance<String>()?.toSet() ?: emptySet()
        // Only a real Boolean counts; a string such as "true" leaves the guard off.
        val webviewGuard = policies["webviewGuard"] as? Boolean ?: false
        val allowed = (policies["webviewAllowedPackages"] as? List<*>)?.filterIsInstance<String>()?.toSet() ?: emptySet()

        val snap = Snapshot(sections, webviewGuard, allowed)
        // Data-class equality compares the sets by content, so re-sending the same policy skips
        // the prefs write and emits nothing new.
        if (snap == current) return

        // apply() writes to disk asynchronously; the in-memory snapshot below is updated right
        // away, so readers see it before the write lands.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putStringSet(KEY_SECTIONS, snap.blockedSections)
            .putBoolean(KEY_WEBVIEW_GUARD, snap.webviewGuard)
            .putStringSet(KEY_WEBVIEW_ALLOWED, snap.webviewAllowed)
            .apply()
        update(snap)
    }

    private fun update(s: Snapshot) {
        current = s
        _state.value = s
    }

    // --- Accessibility bridge ------------------------------------------------

    /** Whether [ScreenGuardService] is currently enabled in system Accessibility settings. */
    fun isEnabled(context: Context): Boolean {
        val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        val target = ComponentName(context, ScreenGuardService::class.java).flattenToString()
        // Any enabled service whose id matches ours, or belongs to this package, counts.
        return am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK).any {
            // Service ids have the form package/class, so the prefix test accepts any service id
            // beginning with this package name.
            it.id.equals(target, ignoreCase = true) || it.id.startsWith(context.packageName)
        }
    }

    /** True when the current policy has something to guard. */
    fun needsGuard(): Boolean = !current.isEmpty

    /** Opens the system Accessibility settings screen. */
    fun openSetup(context: Context) {
        // startActivity throws if nothing handles the intent; the toast is shown only after it
        // succeeds.
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            Toast.makeText(
                context,
                "Choose \"CORE MDM screen guard\", then turn it on",
                Toast.LENGTH_LONG
            ).show()
        }.onFailure { Log.w(TAG, "Couldn't open accessibility settings: ${it.message}") }
    }

    // --- Lock the Accessibility settings page --------------------------------

    /**
     * Device-Owner only: restricts the permitted accessibility services to this package,
     * so the user can't switch to another one. [locked] = true to apply, false to release.
     *
     * The call is wrapped in a `runCatching` so a thrown call doesn't crash the caller.
     *
     * @return the result of `setPermittedAccessibilityServices`, or false if it failed or
     * this app isn't the Device Owner.
     */
    fun lockToThisService(context: Context, locked: Boolean): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, MdmDeviceAdmin::class.java)
        // The policy call requires the owner admin, so a non-owner returns false without
        // attempting it.
        if (!dpm.isDeviceOwnerApp(context.packageName)) return false
        return runCatching {
            // null = no restriction (any installed service); list = only these packages may provide one.
            dpm.setPermittedAccessibilityServices(admin, if (locked) listOf(context.packageName) else null)
        }.onFailure { Log.w(TAG, "setPermittedAccessibilityServices: ${it.message}") }
            .getOrDefault(false)
    }

    /** Whether the permitted accessibility services are currently limited to just this package. */
    fun isLockedToThisService(context: Context): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, MdmDeviceAdmin::class.java)
        if (!dpm.isDeviceOwnerApp(context.packageName)) return false
        return runCatching {
            // List equality requires exactly this one package; null (no restriction) or a longer
            // list gives false.
            dpm.getPermittedAccessibilityServices(admin) == listOf(context.packageName)
        }.getOrDefault(false)
    }

    private const val LAST_BLOCK = "last_block"

    /** Debounced "blocked" toast so it doesn't spam if a screen regains focus a few times. */
    fun notifyBlocked(context: Context, reason: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Example: last toast at 10_000 ms and now 13_500 gives 3_500 < 4_000, so it is skipped.
        // The time is kept in prefs, so the window also spans service restarts.
        if (now - prefs.getLong(LAST_BLOCK, 0L) < 4_000) return
        prefs.edit().putLong(LAST_BLOCK, now).apply()
        // Toast needs a Looper thread and callers may not be on main, so it is posted to the main
        // looper.
        Handler(Looper.getMainLooper()).post {
            runCatching { Toast.makeText(context, "$reason is blocked", Toast.LENGTH_SHORT).show() }
        }
    }
}
