/*
 * Bold "Disconnect" text in the passed palette's yellow, meant for placement inside a button's
 * content slot.
 */
package com.core.mdm.ui.dashboard

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.core.mdm.ui.theme.AppColors

@Composable
internal fun DisconnectButtonLabel(colors: AppColors) {
    Text(text = "Disconnect", color = colors.yellow, fontWeight = FontWeight.Bold)
}
