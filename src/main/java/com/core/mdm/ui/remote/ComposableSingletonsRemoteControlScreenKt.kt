/*
 * Keeps three composable lambdas as fields of one object: a blank spacer for a lazy list and two
 * row labels, one to stop and one to sound an alarm. Each field holds a single lambda instance
 * that every caller shares.
 */
package com.core.mdm.ui.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsRemoteControlScreenKt {
    @JvmField
    internal var bottomSpacer: @Composable LazyItemScope.() -> Unit = @Composable {
        // A 16 dp height leaves blank space below the list's last real item.
        Spacer(Modifier.height(16.dp))
    }

    @JvmField
    internal var stopAlarmLabel: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.NotificationsOff,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "Stop Alarm",
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * Uses the same 16 dp icon, 8 dp gap and 13 sp SemiBold text as stopAlarmLabel, so the two alarm
     * labels look alike.
     */
    @JvmField
    internal var soundAlarmLabel: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            imageVector = Icons.Outlined.NotificationsActive,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "Sound Alarm",
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
