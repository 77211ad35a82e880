/*
 * Draws the outlined logout icon in the secondary text color. It has a "Sign Out" content
 * description that screen readers announce.
 */
package com.core.mdm.ui.dashboard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.core.mdm.ui.theme.LocalAppColors

internal val SignOutIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Logout, "Sign Out", tint = LocalAppColors.current.textSecondary)
}
