package com.core.mdm.firebase

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.core.mdm.content.GuardPolicy
import com.core.mdm.org.OrgRules
import com.core.mdm.org.OrgState
import com.core.mdm.policy.AppBlocker
import com.core.mdm.policy.AppTimeLimits
import com.core.mdm.policy.DevicePolicyHelper
import com.core.mdm.policy.InstallGuard
import com.core.mdm.policy.PolicyEvents
import com.core.mdm.policy.RemoteModeState
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the device's policy map in sync with its `devices/{id}` Firestore document.
 *
 * Snapshots from the document are cached locally and enforced; local changes are applied and enforced
 * at once through [applyLocally] and then written back as partial updates under `policies`.
 */
object RemotePolicies {

    private const val TAG = "RemotePolicies"
    private const val PREFS = "mdm_remote_policies"

    private val _policies = MutableStateFlow<Map<String, Any>>(emptyMap())
    val policies: StateFlow<Map<String, Any>> = _policies

    private val _deviceName = MutableStateFlow("")
    val deviceName: StateFlow<String> = _deviceName

    /** The last snapshot's policies; at the process start, the stored ones. */
    private var lastSnapshot: Map<String, Any> = emptyMap()

    /** Loads the last-known policies and device name from local storage. */
    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        _deviceName.value = prefs.getString("name", "") ?: ""
        // Missing or corrupt stored JSON falls back to an empty map instead of failing startup.
        _policies.value = runCatching { fromJson(JSONObject(prefs.getString("policies", "{}") ?: "{}")) }
            .getOrDefault(emptyMap())
        lastSnapshot = _policies.value
    }

    /** Called from the Firestore snapshot listener with the live document. */
    fun onSnapshot(context: Context, policies: Map<String, Any>, name: String) {
        // A key counts as changed only when the snapshot differs both from the previous snapshot
        // and from the local value: the phone's own writes come back one snapshot at a time, each
        // still lacking the keys written after it, and are not console changes. Each changed or
        // removed key is taken into the local map and enforced through its module, and the
        // dashboard is told. A snapshot like the previous one, with the stored name, returns early;
        // a local rename coming back is stored.
        val previous = lastSnapshot
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (policies == previous && name == prefs.getString("name", "")) return
        lastSnapshot = policies
        val local = _policies.value
        val changed = (policies.keys + previous.keys)
            .filter { !same(policies[it], previous[it]) && !same(policies[it], local[it]) }
        // Values the snapshot agrees with are taken too, in Firestore's types.
        val merged = local - changed.toSet() +
            policies.filterKeys { it in changed || same(policies[it], local[it]) }

        _policies.value = merged
        _deviceName.value = name
        prefs.edit()
            .putString("policies", JSONObject(merged).toString())
            .putString("name", name)
            .apply()
        changed.forEach { applyLocally(context, merged, it) }
        if (changed.isNotEmpty()) PolicyEvents.notifyRemoteChange()
    }

    // Typed convenience accessors over the raw map.
    fun isOn(key: String): Boolean = _policies.value[key] as? Boolean ?: false

    /**
     * Sets a switch **locally**: applied and enforced immediately, then written back to the
     * website. The local apply never waits on the network.
     */
    fun set(context: Context, key: String, value: Boolean) {
        if (refuseLocked(context, key)) return   // org set it "not editable"
        applyLocally(context, _policies.value + (key to value), key)
        write(context, mapOf("policies.$key" to value))
    }

    /**
     * Records a policy value into local state without enforcing it, and writes it to the server.
     */
    fun record(context: Context, key: String, value: Any?) {
        // No module is called, so this value takes effect only where something else reads it.
        // A null value removes the key.
        _policies.value = if (value == null) _policies.value - key else _policies.value + (key to value)
        write(context, mapOf("policies.$key" to (value ?: FieldValue.delete())))
    }

    fun setAppBlocked(context: Context, pkg: String, blocked: Boolean) {
        val current = (_policies.value["blockedPackages"] as? List<*>)
            ?.filterIsInstance<String>() ?: emptyList()
        // distinct() keeps the local list matching arrayUnion, which adds an element only if it is
        // absent; blocking an already blocked package leaves the list unchanged.
        val next = if (blocked) (current + pkg).distinct() else current - pkg
        applyLocally(context, _policies.value + ("blockedPackages" to next), "blockedPackages")
        write(
            context, mapOf(
                "policies.blockedPackages" to
                        if (blocked) FieldValue.arrayUnion(pkg) else FieldValue.arrayRemove(pkg)
            )
        )
    }

    /** Adds/removes an item in any list-valued policy (e.g. blocked sections). */
    fun setListItem(context: Context, key: String, item: String, present: Boolean) {
        // A section whose org rule is locked can't be changed.
        if (key == "blockedSections" && refuseLocked(context, OrgRules.sectionKey(item))) return
        val current = (_policies.value[key] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
        val next = if (present) (current + item).distinct() else current - item
        applyLocally(context, _policies.value + (key to next), key)
        // One update carries both array changes, so blockedSections and sectionsAllowed are
        // written together.
        val update = mutableMapOf<String, Any>(
            "policies.$key" to if (present) FieldValue.arrayUnion(item) else FieldValue.arrayRemove(item)
        )
        // Blocking a section drops it from the allowed sections; unblocking adds it back.
        if (key == "blockedSections") {
            // Only the server copy of sectionsAllowed changes here; the local map changes just
            // [key].
            update["policies.sectionsAllowed"] =
                if (present) FieldValue.arrayRemove(item) else FieldValue.arrayUnion(item)
        }
        write(context, update)
    }

    /**
     * Rejects a change to anything the organisation rules lock, and nudges the state flow so
     * any open screen re-reads the locked value.
     */
    private fun refuseLocked(context: Context, key: String): Boolean {
        if (!OrgState.isLocked(key)) return false
        Log.i(TAG, "$key: ${OrgState.lockedMessage()}")
        Toast.makeText(context, OrgState.lockedMessage(), Toast.LENGTH_SHORT).show()
        _policies.value = _policies.value.toMap()   // ensure UI re-reads the locked value
        return true
    }

    /** Sets or clears one app's daily limit (minutes per day); 0 or less removes the limit. */
    fun setTimeLimit(context: Context, pkg: String, minutes: Int) {
        // Non-string keys are dropped and non-numeric values count as 0, since Firestore delivers
        // whole numbers as Long rather than Int.
        val current = (_policies.value["appTimeLimits"] as? Map<*, *>)
            ?.mapNotNull { (k, v) -> (k as? String)?.let { it to ((v as? Number)?.toInt() ?: 0) } }
            ?.toMap() ?: emptyMap()
        // With {a=30}, minutes=45 gives {a=45}, while minutes=0 gives {}.
        val next = if (minutes > 0) current + (pkg to minutes) else current - pkg
        applyLocally(context, _policies.value + ("appTimeLimits" to next), "appTimeLimits")
        // The whole map is written: a package name's dots would split a field path to one entry
        // into nested fields.
        write(context, mapOf("policies.appTimeLimits" to next))
    }

    /** Unblocks every app. */
    fun clearBlockedApps(context: Context) {
        applyLocally(context, _policies.value + ("blockedPackages" to emptyList<String>()),
            "blockedPackages")
        // The whole array is replaced here rather than edited element by element.
        write(context, mapOf("policies.blockedPackages" to emptyList<String>()))
    }

    fun rename(context: Context, name: String) {
        // A name is trimmed and capped at 60 characters, so "  Tablet  " becomes "Tablet".
        val clean = name.trim().take(60)
        _deviceName.value = clean
        write(context, mapOf("name" to clean))
    }

    /**
     * Removes this device from the account by deleting its `devices/{id}` document, then runs
     * [DeviceRemoval]. On failure [onError] receives the error message.
     */
    fun removeFromAccount(context: Context, onError: (String) -> Unit) {
        // DeviceRemoval runs only after the delete succeeds; on failure the device keeps its local
        // state.
        Firebase.firestore.collection("devices").document(EnrollmentManager.getHardwareId(context))
            .delete()
            .addOnSuccessListener { DeviceRemoval.handle(context) }
            .addOnFailureListener { onError(it.message ?: "Couldn't remove device") }
    }

    /**
     * Stores the merged policies and enforces only the module that owns [changedKey].
     */
    private fun applyLocally(context: Context, merged: Map<String, Any>, changedKey: String) {
        _policies.value = merged
        // Only the module owning the changed key is enforced; any key not listed falls through to
        // AppBlocker. The explicit keys are matched before the LocalSettingsSync.KEYS membership
        // test.
        when (changedKey) {
            "remoteOnly" -> RemoteModeState.set(context, merged["remoteOnly"] as? Boolean ?: false)
            "webviewDisabled" -> DevicePolicyHelper.getInstance(context)
                .setWebViewDisabled(merged["webviewDisabled"] as? Boolean ?: false)
            "blockedSections", "webviewGuard", "webviewAllowedPackages" ->
                GuardPolicy.apply(context, merged)
            "appTimeLimits" -> AppTimeLimits.enforce(context, merged)
            "installerAllowlistOn", "allowedInstallers" ->
                InstallGuard.apply(context, merged)
            // Keys synced as local settings are routed by membership in their key set.
            in LocalSettingsSync.KEYS -> LocalSettingsSync.apply(context, merged)
            else -> AppBlocker.apply(context, merged)
        }
    }

    /** Writes a partial update back so the website reflects what's actually enforced. */
    private fun write(context: Context, fields: Map<String, Any>) {
        // Without a signed-in user there is nothing to sync to.
        if (Firebase.auth.currentUser == null) return
        // update() fails when the document does not exist. Failures are only logged, and the local
        // change is kept rather than rolled back.
        Firebase.firestore.collection("devices")
            .document(EnrollmentManager.getHardwareId(context))
            .update(fields)
            .addOnFailureListener { Log.w(TAG, "Sync to website failed: ${it.message}") }
    }

    /**
     * Values compared as JSON text: the stored policies reload small whole numbers as Int, where
     * Firestore gives Long.
     */
    private fun same(a: Any?, b: Any?) = a == b ||
        (a != null && b != null && JSONObject.wrap(a).toString() == JSONObject.wrap(b).toString())

    private fun fromJson(o: JSONObject): Map<String, Any> {
        val out = mutableMapOf<String, Any>()
        for (k in o.keys()) {
            // Top-level arrays become Lists and objects Maps; other values are stored as
            // JSONObject returns them.
            when (val v = o.get(k)) {
                is JSONArray -> out[k] = List(v.length()) { v.get(it) }
                is JSONObject -> out[k] = fromJson(v)
                else -> out[k] = v
            }
        }
        return out
    }
}
