package com.core.mdm.org

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.core.mdm.firebase.EnrollmentManager
import com.google.firebase.ktx.Firebase
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.ktx.firestore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.tasks.await

/**
 * Mirrors which organization this device belongs to, plus the organization's
 * **public** profile (name, message, logo, rules), cached in local storage.
 */
object OrgState {

    private const val TAG = "OrgState"
    private const val PREFS = "mdm_org"

    data class Profile(
        val name: String = "",
        val message: String = "",
        /** Base64 image (optionally a data: URI), or empty. */
        val logo: String = "",
        /** Organization enforcement rules (empty = no change). */
        val rules: Map<String, OrgRules.Rule> = emptyMap()
    )

    private val _orgId = MutableStateFlow<String?>(null)
    val orgId: StateFlow<String?> = _orgId
    private val _profile = MutableStateFlow<Profile?>(null)
    val profile: StateFlow<Profile?> = _profile

    private var started = false
    private var listener: ListenerRegistration? = null
    /** The organization the current listener is watching — used to detect a switch. */
    private var listeningTo: String? = null
    private var autoJoinTried = false

    /** Load the cached profile synchronously on startup. */
    fun init(context: Context) {
        val p = prefs(context)
        _orgId.value = p.getString("orgId", null)
        _profile.value = _orgId.value?.let {
            Profile(
                p.getString("name", "") ?: "",
                p.getString("message", "") ?: "",
                p.getString("logo", "") ?: "",
                runCatching { rulesFromJson(org.json.JSONObject(p.getString("rules", "{}") ?: "{}")) }
                    .getOrDefault(emptyMap())
            )
        }
    }

    /** Enforcement rules of the current organization (empty → nothing changes). */
    fun rules(): Map<String, OrgRules.Rule> =
        _profile.value?.rules ?: emptyMap()

    /** Whether a setting is enforced (locked by an organization). */
    fun isLocked(key: String): Boolean =
        OrgRules.isLocked(rules(), key)

    /** The organization name for the "Locked by …" notice (safe fallback). */
    fun name(): String =
        _profile.value?.name?.takeIf { it.isNotBlank() } ?: "your organization"

    /** "Locked by …" label for settings enforced by the organization. */
    fun lockedMessage(): String = "Locked by ${name()}"

    private var logoCache: Pair<String, Bitmap?>? = null

    /** The org's logo decoded to a bitmap (cached), or null when none. */
    fun logoBitmap(): Bitmap? {
        val raw = _profile.value?.logo.orEmpty()
        if (raw.isEmpty()) return null
        // The cache is keyed by the raw logo string, so a string that failed to decode is cached
        // as null and is not retried until the logo changes.
        logoCache?.let { if (it.first == raw) return it.second }
        val bmp = runCatching {
            // Without a "base64," prefix substringAfter returns the whole string, so plain Base64
            // and data: URIs both decode.
            val b64 = raw.substringAfter("base64,")
            val bytes = android.util.Base64.decode(b64, android.util.Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }.getOrNull()
        logoCache = raw to bmp
        return bmp
    }

    /**
     * Track the organization this device is in and keep its public profile
     * mirrored locally. Tracks ONLY the current organization — switching to a
     * different org (or leaving) removes the old listener; leaving also clears
     * the cached profile.
     * [newOrgId] is the organization the caller has resolved (null = not in one).
     */
    fun watch(context: Context, newOrgId: String?, onChange: () -> Unit) {
        // Idempotent: ignore duplicate/redundant calls for the same org.
        if (started && newOrgId == listeningTo) return

        // The org this device was in before this call (the cached one on the
        // first watch after init) — used to record a departure.
        val switchedFrom = if (started) listeningTo else _orgId.value
        // switchedFrom has to be read before started and listeningTo change. On the first watch
        // after init it is the cached orgId, not the null listeningTo.
        started = true

        // Detach whatever we were listening to.
        listener?.remove()
        listener = null

        // Switch to the new org up front.
        listeningTo = newOrgId
        // _profile is not reset here when switching between two organizations, so rules() keeps
        // returning the previous profile until the first snapshot arrives.
        _orgId.value = newOrgId

        if (newOrgId == null) {
            // Not in an organization — forget everything about the last one.
            // If an organization was just removed from this device, record it so
            // an automatic re-join to it is skipped.
            if (switchedFrom != null) {
                // A removal is recorded only on a move from some organization to none. Going from
                // one organization straight to another records nothing.
                prefs(context).edit().putString("removedFrom", switchedFrom).apply()
            }
            _profile.value = null
            // Writes null strings for the profile fields, so on the next init orgId reads back
            // null and no profile is restored.
            save(context)
            Log.i(TAG, "Not in an organization")
            onChange()
            return
        }

        listener = Firebase.firestore
            .collection("organizations").document(newOrgId)
            .collection("public").document("profile")
            .addSnapshotListener { snap, err ->
                if (err != null || snap == null) {
                    Log.w(TAG, "Org profile: ${err?.message}")
                    return@addSnapshotListener
                }
                // A missing profile document still gives a snapshot. Its fields read as null and
                // become an empty Profile.
                _profile.value = Profile(
                    name = snap.getString("name").orEmpty(),
                    message = snap.getString("message").orEmpty(),
                    logo = snap.getString("logo").orEmpty(),
                    rules = OrgRules.parse(snap.get("rules") as? Map<*, *>)
                )
                save(context)
                Log.i(TAG, "Organization profile updated (${rules().size} rules)")
                onChange()
            }
    }

    /**
     * If this device isn't in an organization yet, attach it automatically to
     * one the signed-in account OWNS — but only when it was not removed from
     * there before.
     */
    suspend fun autoJoinOwnedOrg(context: Context) {
        if (autoJoinTried || _orgId.value != null) return
        // Set before any await or early return, so at most one attempt is made per process, even
        // when no user is signed in or the query fails.
        autoJoinTried = true

        val email = Firebase.auth.currentUser?.email ?: return
        val e = email.lowercase()
        try {
            // Only orgs this account administers.
            val mine = Firebase.firestore.collection("organizations")
                .whereArrayContains("adminEmails", e).get().await()
            // Owned only.
            val owned = mine.documents.firstOrNull { it.getString("ownerEmail") == e } ?: return

            // Skip the org this device was removed from.
            if (owned.id == prefs(context).getString("removedFrom", null)) return

            // Only the device document changes here. _orgId changes later, when watch is called
            // with the new organization.
            Firebase.firestore.collection("devices")
                .document(EnrollmentManager.getHardwareId(context))
                .update("orgId", owned.id).await()
            Log.i(TAG, "Joined the organization owned by this account")
        } catch (err: Throwable) {
            Log.w(TAG, "Auto-join skipped: ${err.message}")
        }
    }

    // ----- Join by code -----

    /**
     * Preview an organization from a join code WITHOUT joining: resolve the code
     * → its organization, then return the organization's public profile (name,
     * message, logo). Returns null if the code matches no organization.
     */
    suspend fun lookUp(code: String): Pair<String, Profile>? {
        // For example, " ab-cd 12 34 " becomes "ABCD1234". Anything shorter than 8 characters
        // after cleanup is rejected without a network call.
        val clean = code.trim().uppercase().filter { it.isLetterOrDigit() }
        if (clean.length < 8) return null
        val mapping = Firebase.firestore.collection("joinCodes")
            .document(clean).get().await()
        val orgId = mapping.getString("orgId") ?: return null
        val snap = Firebase.firestore.collection("organizations").document(orgId)
            .collection("public").document("profile").get().await()
        return orgId to Profile(
            snap.getString("name").orEmpty(),
            snap.getString("message").orEmpty(),
            snap.getString("logo").orEmpty()
        )
    }

    /** Attach this device to an organization using its join code. */
    suspend fun join(context: Context, orgId: String, code: String) {
        // This must match the normalization in lookUp so the stored joinCode equals the joinCodes
        // document id.
        val clean = code.trim().uppercase().filter { it.isLetterOrDigit() }
        Firebase.firestore.collection("devices")
            .document(EnrollmentManager.getHardwareId(context))
            .update(mapOf("orgId" to orgId, "joinCode" to clean)).await()
        // Joining lifts any recorded removal.
        prefs(context).edit().remove("removedFrom").apply()
    }

    private fun save(context: Context) {
        val p = _profile.value
        prefs(context).edit()
            .putString("orgId", _orgId.value)
            .putString("name", p?.name)
            .putString("message", p?.message)
            .putString("logo", p?.logo)
            .putString("rules", rulesToJson(p?.rules ?: emptyMap()).toString())
            .apply()
    }

    private fun rulesToJson(rules: Map<String, OrgRules.Rule>): org.json.JSONObject {
        val o = org.json.JSONObject()
        rules.forEach { (k, v) ->
            o.put(k, org.json.JSONObject().put("mode", v.mode).put("value", v.value))
        }
        return o
    }

    private fun rulesFromJson(o: org.json.JSONObject): Map<String, OrgRules.Rule> {
        val out = mutableMapOf<String, OrgRules.Rule>()
        o.keys().asSequence().forEach { k ->
            val v = o.getJSONObject(k)
            // Each rule is read back in the shape rulesToJson writes: a "mode" string and a
            // boolean "value". A mismatch throws and is caught in init.
            out[k] = OrgRules.Rule(v.getString("mode"), v.getBoolean("value"))
        }
        return out
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
