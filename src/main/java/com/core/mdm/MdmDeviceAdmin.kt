package com.core.mdm

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.core.mdm.policy.DevicePolicyHelper

/**
 * The device admin component every DevicePolicyManager call names. Its policies are listed in
 * res/xml/device_admin.xml.
 */
class MdmDeviceAdmin : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        Log.i(TAG, "Device admin enabled")
        DevicePolicyHelper.getInstance(context).applyBaselineRestrictions()
    }

    /** Provisioning as device owner finished: the baseline can be applied right away. */
    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        Log.i(TAG, "Provisioning complete")
        DevicePolicyHelper.getInstance(context).applyBaselineRestrictions()
    }

    /** Warns before the admin is turned off, except while this MDM's own removal is on its way. */
    override fun onDisableRequested(context: Context, intent: Intent): CharSequence? =
        if (UninstallFlag.pending) null
        else "Turning off device admin removes every protection CORE MDM enforces on this phone."

    override fun onDisabled(context: Context, intent: Intent) {
        Log.i(TAG, "Device admin disabled")
    }

    companion object { private const val TAG = "MdmDeviceAdmin" }
}
