/*
 * Draws a back-arrow icon tinted with the theme's primary text colour and labelled "Back" for
 * accessibility.
 */
package com.core.mdm.ui.content

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.core.mdm.ui.theme.AppColors

@Composable
internal fun BackIcon(colors: AppColors) {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = colors.textPrimary
    )
}
