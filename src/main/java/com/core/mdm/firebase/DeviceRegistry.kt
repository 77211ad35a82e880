package com.core.mdm.firebase

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import com.core.mdm.org.OrgRules
import com.core.mdm.org.OrgState
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The account's devices in Firestore (`devices/{hardwareId}`).
 *
 * [start] registers this phone under the signed-in account and listens to its document: every
 * snapshot is enforced through [RemotePolicies.onSnapshot] (with the organization's rules
 * merged in) and its `orgId` is handed to [OrgState.watch].
 */
object DeviceRegistry {

    private const val TAG = "DeviceRegistry"
    private const val ALARM = "alarmActive"

    private var listener: ListenerRegistration? = null
    /** The document's own policies, kept to re-merge them when the organization's rules change. */
    private var docPolicies: Map<String, Any> = emptyMap()
    private var alarm: Ringtone? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Registers this device and starts its document's listener; does nothing while signed out. */
    fun start(context: Context) {
        val user = Firebase.auth.currentUser ?: return
        if (listener != null) return // already listening
        val ctx = context.applicationContext
        val id = EnrollmentManager.getHardwareId(ctx)
        val doc = Firebase.firestore.collection("devices").document(id)
        // merge keeps the policies, orgId and alarm flag the document already has.
        doc.set(
            mapOf(
                "ownerUid" to user.uid,
                "ownerEmail" to user.email?.lowercase(),
                "name" to RemotePolicies.deviceName.value.ifBlank { Build.MODEL },
                "model" to Build.MODEL,
                "hardwareId" to id,
            ), SetOptions.merge()
        ).addOnFailureListener { Log.w(TAG, "Registration failed: ${it.message}") }

        listener = doc.addSnapshotListener { snap, err ->
            if (err != null || snap == null || !snap.exists()) {
                Log.w(TAG, "Device document: ${err?.message ?: "missing"}")
                return@addSnapshotListener
            }
            docPolicies = (snap.get("policies") as? Map<*, *>).orEmpty()
                .mapNotNull { (k, v) -> if (k is String && v != null) k to v else null }.toMap()
            RemotePolicies.onSnapshot(ctx, withOrgRules(docPolicies), snap.getString("name").orEmpty())
            // A change of the organization's rules re-enforces the last policies with them.
            OrgState.watch(ctx, snap.getString("orgId")) {
                RemotePolicies.onSnapshot(ctx, withOrgRules(docPolicies), RemotePolicies.deviceName.value)
            }
            LocalSettingsSync.backfillOnce(ctx, docPolicies)
            scope.launch { OrgState.autoJoinOwnedOrg(ctx) }
            ringAlarm(ctx, snap.getBoolean(ALARM) == true)
        }
    }

    /** Stops listening (sign-out or removal) and silences a ringing alarm. */
    fun stop() {
        listener?.remove()
        listener = null
        alarm?.stop()
        alarm = null
    }

    /** Lists the signed-in account's devices; null while signed out. */
    fun watchAllDevices(onUpdate: (List<DeviceInfo>) -> Unit): ListenerRegistration? {
        val uid = Firebase.auth.currentUser?.uid ?: return null
        return Firebase.firestore.collection("devices").whereEqualTo("ownerUid", uid)
            .addSnapshotListener { snap, err ->
                if (err != null || snap == null) {
                    Log.w(TAG, "Devices: ${err?.message}")
                    return@addSnapshotListener
                }
                onUpdate(snap.documents.map {
                    DeviceInfo(
                        id = it.id,
                        name = it.getString("name").orEmpty(),
                        model = it.getString("model").orEmpty(),
                        alarmOn = it.getBoolean(ALARM) == true,
                    )
                })
            }
    }

    /** Sets the flag the device's own listener rings or silences its alarm on. */
    fun setAlarmForDevice(deviceId: String, on: Boolean) {
        Firebase.firestore.collection("devices").document(deviceId).update(ALARM, on)
            .addOnFailureListener { Log.w(TAG, "Alarm for $deviceId failed: ${it.message}") }
    }

    private fun withOrgRules(policies: Map<String, Any>): Map<String, Any> =
        OrgRules.merge(policies, OrgState.rules()).mapNotNull { (k, v) -> v?.let { k to it } }.toMap()

    /** Plays the default alarm sound in a loop while [on], and stops it otherwise. */
    private fun ringAlarm(context: Context, on: Boolean) {
        if (on == (alarm != null)) return
        alarm?.stop()
        alarm = if (!on) null else RingtoneManager.getRingtone(
            context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        )?.apply {
            // On the alarm stream, so a phone set to silent still rings.
            audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
            play()
        }
    }
}
