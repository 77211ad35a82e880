/*
 * Shows a line explaining that apps which run out of time stay paused until after midnight, in
 * small secondary-colored text.
 */
package com.core.mdm.ui.limits

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.core.mdm.ui.theme.AppColors

private class PauseNotice(private val c: AppColors) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Text(
            "When an app runs out of time it's paused until after midnight.",
            color = c.textSecondary, fontSize = 13.sp, lineHeight = 18.sp,
        )
    }
}
