/*
 * Shows a fixed explanatory paragraph in the secondary text colour. It is an extension on
 * LazyItemScope, so it can only be called inside a lazy list item.
 */
package com.core.mdm.ui.content

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.core.mdm.ui.theme.AppColors

@Composable
internal fun LazyItemScope.SectionDescription(colors: AppColors) {
    Text(
        text = "Blocks one part of an app while the rest keeps working — " +
            "WhatsApp chats still work with Status blocked.",
        color = colors.textSecondary,
        fontSize = 13.sp,
        lineHeight = 18.sp
    )
}
