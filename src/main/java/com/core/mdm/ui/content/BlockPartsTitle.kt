/*
 * Shows the fixed heading "Block parts of apps" in bold 18sp text using the theme's primary text
 * colour.
 */
package com.core.mdm.ui.content

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.core.mdm.ui.theme.AppColors

@Composable
internal fun BlockPartsTitle(colors: AppColors) {
    Text(
        "Block parts of apps",
        color = colors.textPrimary,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )
}
