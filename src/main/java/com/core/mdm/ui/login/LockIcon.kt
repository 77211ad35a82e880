/*
 * Draws the outlined lock icon in the theme's secondary text colour. Its content description is
 * null, so it is treated as decorative.
 */
package com.core.mdm.ui.login

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.core.mdm.ui.theme.AppColors

class LockIcon(private val c: AppColors) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Outlined.Lock,
            null,
            tint = c.textSecondary
        )
    }

}
