/*
 * Holds the fixed composable pieces of the parental controls screen as top-level lambda values: a
 * title row, a back icon, a snackbar renderer and a Set button label. Each reads its colors from
 * LocalAppColors.current when it runs, so it takes the theme in effect at its call site.
 * parentalSnackbar matches the (SnackbarData) slot of SnackbarHost. setButtonLabel has a RowScope
 * receiver so it can fill a Material3 Button's content slot.
 */
package com.core.mdm.ui.parental

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.outlined.FamilyRestroom
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.core.mdm.ui.theme.LocalAppColors

// Screen title: family icon followed by the "Parental Controls" heading
internal val titleRow: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The null contentDescription marks the icon as decorative, leaving the heading text
        // beside it to carry the meaning for accessibility.
        Icon(
            Icons.Outlined.FamilyRestroom,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = LocalAppColors.current.cyan,
        )
        // Puts a 10dp gap between the 22dp icon and the heading.
        Spacer(Modifier.width(10.dp))
        // The bold 18sp heading sits vertically centred against the icon through the Row's
        // alignment.
        Text(
            "Parental Controls",
            color = LocalAppColors.current.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

// Navigation back icon
internal val backIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.ArrowBack,
        contentDescription = "Back",
        tint = LocalAppColors.current.cyan,
    )
}

// Themed snackbar
internal val parentalSnackbar: @Composable (SnackbarData) -> Unit = { data ->
    Snackbar(
        data,
        modifier = Modifier.padding(12.dp),
        containerColor = LocalAppColors.current.panel,
        contentColor = LocalAppColors.current.textPrimary,
    )
}

// Label of the "Set" button
internal val setButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Set",
        color = Color.Black,
        fontWeight = FontWeight.Bold,
    )
}
