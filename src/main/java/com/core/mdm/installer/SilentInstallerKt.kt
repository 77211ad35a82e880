@file:JvmName("SilentInstallerKt")

package com.core.mdm.installer

import android.app.PendingIntent
import android.os.Build

/** [PendingIntent.FLAG_MUTABLE] on API 31+, where the flag exists; 0 otherwise. */
internal val MUTABLE: Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        /**
         * API 31+ throws when neither mutability flag is set.
         */
        PendingIntent.FLAG_MUTABLE else 0
