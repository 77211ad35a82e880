package com.core.mdm.content

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The enforcer: watches the screen and presses Back when a blocked section shows up.
 *
 * How it decides (section signals come from [ContentRules]):
 *  1. WINDOW_STATE_CHANGED → check whether the focused activity's class contains one of the
 *     section detector's activity names.
 *  2. Scan the active window for one of the detector's view ids (Android resource ids).
 *  3. WebViews → if [GuardPolicy.Snapshot.webviewGuard] is on and the foreground package isn't in
 *     [GuardPolicy.Snapshot.webviewAllowed], block any browser surface found in the window.
 *
 * On a match we perform GLOBAL_ACTION_BACK (debounced) and tell the user via toast.
 */
class ScreenGuardService : AccessibilityService() {

    /**
     * Uses elapsedRealtime, so wall-clock changes don't affect the Back cooldown.
     */
    private var lastBackAt = 0L
    private var lastBlocked: String? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Held in the companion, so the UI can observe it without binding to the service.
        _isRunning.value = true
        Log.i(TAG, "Screen guard connected")
    }

    override fun onUnbind(intent: Intent?): Boolean {
        _isRunning.value = false
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        _isRunning.value = false
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED &&
            event.eventType != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
        ) return

        val pkg = event.packageName?.toString() ?: return
        // Skipping our own package keeps our toasts from triggering further checks.
        if (pkg == packageName) return                       // ignore ourselves (toasts/overlays)

        val policy = GuardPolicy.current
        if (policy.isEmpty) return                           // nothing configured

        // Can be null while windows are switching; the event is then dropped.
        val root = rootInActiveWindow ?: return
        try {
            // The app in the active window is checked, not the event's package: a background
            // package such as the status bar sends content changes too.
            val reason = findBlockReason(root.packageName?.toString() ?: pkg, root, event, policy)
            // Clearing lastBlocked on an allowed screen lets re-entry into the same section press
            // Back at once, even inside the cooldown.
            if (reason != null) block(reason) else lastBlocked = null
        } catch (e: Exception) {
            // A failing node query must not stop the service, so it is only logged.
            Log.w(TAG, "Check failed: ${e.message}")
        }
    }

    /** Returns the name of the offending section, or null if the screen is allowed. */
    private fun findBlockReason(
        pkg: String,
        root: AccessibilityNodeInfo,
        event: AccessibilityEvent,
        policy: GuardPolicy.Snapshot,
    ): String? {
        // Focused activity class, if this event is a window switch.
        val activity = if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // Matched as a substring, so a detector name can be a fragment of the full class name.
            event.className?.toString()
        } else null

        for (section in ContentRules.sectionsFor(pkg)) {
            if (section.id !in policy.blockedSections) continue
            val d = section.detector

            // 1. Activity-class match (only on window switches).
            if (activity != null && d.activities.any { activity.contains(it) }) {
                return "${section.app} ${section.label}"
            }
            // 2. Android resource id.
            for (rid in d.viewIds) {
                if (root.findAccessibilityNodeInfosByViewId(rid).isNotEmpty()) {
                    return "${section.app} ${section.label}"
                }
            }
        }

        // 3. WebView guard.
        if (policy.webviewGuard && pkg !in policy.webviewAllowed && containsWebView(root, 0)) {
            return "Web pages in this app"
        }
        return null
    }

    private fun containsWebView(node: AccessibilityNodeInfo?, depth: Int): Boolean {
        // Nodes deeper than 12 levels are not inspected, which bounds the walk run on every
        // content change.
        if (node == null || depth > 12) return false
        val cls = node.className?.toString()
        if (cls != null && cls in WEBVIEW_CLASSES) return true
        for (i in 0 until node.childCount) {
            if (containsWebView(node.getChild(i), depth + 1)) return true
        }
        return false
    }

    private fun block(reason: String) {
        val now = SystemClock.elapsedRealtime()
        // Skips only when both within 700 ms and the same reason. Back at 1_000 with the same
        // reason at 1_500 is skipped; at 1_800 it fires.
        if (now - lastBackAt < BACK_COOLDOWN_MS && reason == lastBlocked) return
        lastBackAt = now
        lastBlocked = reason
        Log.i(TAG, "Blocked: $reason")
        performGlobalAction(GLOBAL_ACTION_BACK)
        // The toast has its own 4 s debounce, so several Backs in that window share one toast.
        GuardPolicy.notifyBlocked(applicationContext, reason)
    }

    override fun onInterrupt() {}

    companion object {
        private const val TAG = "ScreenGuard"
        private const val BACK_COOLDOWN_MS = 700L

        private val _isRunning = MutableStateFlow(false)
        val isRunning: StateFlow<Boolean> = _isRunning

        /** Class names treated as web/browser surfaces. */
        private val WEBVIEW_CLASSES = setOf(
            "android.webkit.WebView",
            "org.chromium.content.browser.ContentView",
            "com.google.android.apps.chrome.CustomTabActivity",
        )
    }
}
