package com.core.mdm.policy

import android.graphics.Bitmap

/** One installed app and what this MDM enforces on it. [icon] is null when it couldn't be drawn. */
data class AppStatus(
    val packageName: String,
    val label: String,
    val isSystem: Boolean,
    val isHidden: Boolean,
    val isSuspended: Boolean,
    val icon: Bitmap? = null,
)
