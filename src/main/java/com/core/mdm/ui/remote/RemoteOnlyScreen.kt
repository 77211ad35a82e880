/*
 * Draws a fixed notice, with no input handling, saying the phone is managed remotely: a logo, a
 * heading and an explanation centred on the screen. It takes no parameters and keeps no state,
 * reading only the theme's colours from LocalAppColors.
 */
package com.core.mdm.ui.remote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.core.mdm.ui.theme.BrandLogo
import com.core.mdm.ui.theme.LocalAppColors
import com.core.mdm.ui.theme.siteBackground

/**
 * Static screen telling the user that this phone is managed remotely and
 * nothing can be changed on it.
 */
@Composable
fun RemoteOnlyScreen() {
    // Colours come from the theme's composition local, so both texts follow whatever palette the
    // surrounding theme supplies.
    val colors = LocalAppColors.current
    // siteBackground comes before both paddings, so it covers the full screen size.
    // safeDrawingPadding and the extra 24 dp only push the content inward, away from system bars
    // and cutouts.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .siteBackground()
            .safeDrawingPadding()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The Box centres this column vertically, and the column centres its children horizontally
        // with 14 dp between each one.
        Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            BrandLogo(size = 88.dp)
            Text("Managed remotely", color = colors.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            // Centre alignment and a 20 sp line height keep this text readable when it wraps over
            // several lines below the heading.
            Text(
                "This phone's settings are controlled by its administrator from the Northwind Control website. Nothing can be changed here.",
                color = colors.textSecondary,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
            )
        }
    }
}
