/*
 * Card building blocks for the dashboard. Every piece reads its colours from LocalAppColors and
 * gets the same surface from the private glass modifier, so changing the palette or GlassShape
 * restyles them all. None of them holds state: values come in as parameters and taps go out
 * through callback lambdas, leaving each action to the caller. Icons and badges reuse one accent
 * colour at low alpha for their backgrounds.
 */
package com.core.mdm.ui.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.core.mdm.ui.theme.GlassShape
import com.core.mdm.ui.theme.GlassSwitch
import com.core.mdm.ui.theme.LocalAppColors

/** The glass surface every dashboard card sits on. */
@Composable
private fun Modifier.glass(): Modifier {
    val c = LocalAppColors.current
    // Order matters. Clip comes first, so the fill and any clickable ripple added later stay
    // inside the rounded shape. The border then draws the outline on that same shape, and callers
    // add padding after glass() so content is inset within it.
    return clip(GlassShape).background(c.card).border(1.dp, c.cardBorder, GlassShape)
}

/** Icon on a rounded square tinted with its own colour. */
@Composable
private fun TintedIcon(icon: ImageVector, color: Color) {
    // The square is filled with the icon colour at 14 % alpha. The 20 dp icon is centred in 38 dp,
    // leaving 9 dp on each side.
    Box(
        Modifier.size(38.dp).clip(RoundedCornerShape(11.dp)).background(color.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(20.dp)) }
}

/** Small caps heading above a group of cards. */
@Composable
internal fun SectionLabel(text: String) {
    // The 4 dp start padding insets the label slightly from the card edges below it; the 6 dp top
    // padding adds space above each group.
    Text(
        text,
        color = LocalAppColors.current.textMuted,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.5.sp,
        modifier = Modifier.padding(start = 4.dp, top = 6.dp),
    )
}

/** Model, Android version, the control badge and the admin state, with lock and reboot at hand. */
@Composable
internal fun StatusCard(
    isAdminActive: Boolean,
    isDeviceOwner: Boolean,
    deviceModel: String,
    androidVersion: String,
    onLockDevice: () -> Unit,
    onReboot: () -> Unit,
) {
    val c = LocalAppColors.current
    // Green when the app is device owner, yellow otherwise; the same colour tints the phone icon
    // and the badge background.
    val badge = if (isDeviceOwner) c.green else c.yellow
    Column(Modifier.fillMaxWidth().glass().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TintedIcon(Icons.Outlined.PhoneAndroid, badge)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(deviceModel, color = c.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("Android $androidVersion", color = c.textSecondary, fontSize = 12.sp)
            }
            // The badge background is the badge colour at 15 % alpha, and its content is composed
            // from StatusCardLabel(isDeviceOwner).
            Box(Modifier.clip(RoundedCornerShape(8.dp)).background(badge.copy(alpha = 0.15f))) {
                StatusCardLabel(isDeviceOwner)()
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only isAdminActive decides this text and whether it is green or red; owner status
            // plays no part.
            Text(
                if (isAdminActive) "Device admin active" else "Device admin not active",
                color = if (isAdminActive) c.green else c.red,
                fontSize = 12.sp,
                modifier = Modifier.weight(1f),
            )
            // Both icons only forward the tap; whether to confirm first, and what then happens, is
            // left to the caller.
            IconButton(onClick = onLockDevice) { Icon(Icons.Filled.Lock, "Lock now", tint = c.cyan) }
            IconButton(onClick = onReboot) { Icon(Icons.Filled.RestartAlt, "Reboot", tint = c.yellow) }
        }
    }
}

/** Setup steps shown until the app is device owner. */
@Composable
internal fun DeviceAdminCard(
    isAdminActive: Boolean,
    isDeviceOwner: Boolean,
    onActivateAdmin: () -> Unit,
    onSetDeviceOwner: () -> Unit,
    onSetProfileOwner: () -> Unit,
    onRefresh: () -> Unit,
) {
    val c = LocalAppColors.current
    Column(
        Modifier.fillMaxWidth().glass().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The title follows isDeviceOwner, so the card still reads correctly if the caller keeps
        // showing it once full control is granted.
        Text(
            if (isDeviceOwner) "Full control granted" else "Finish setup",
            color = c.yellow, fontSize = 15.sp, fontWeight = FontWeight.Bold,
        )
        // The adb command spells out this package and its admin receiver, so renaming either means
        // updating this text.
        Text(
            "Most policies need this app to be device owner. Provision it below, or run " +
                "\"adb shell dpm set-device-owner com.core.mdm/.MdmDeviceAdmin\" and refresh.",
            color = c.textSecondary, fontSize = 12.sp,
        )
        // The activation button appears only while admin is inactive; the device-owner and
        // work-profile buttons always show.
        if (!isAdminActive) {
            Button(
                onClick = onActivateAdmin,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = c.cyanDim, contentColor = c.cyan),
            ) { Text("Activate Device Admin", fontWeight = FontWeight.SemiBold) }
        }
        Button(
            onClick = onSetDeviceOwner,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = c.green.copy(alpha = 0.15f), contentColor = c.green),
        ) { Text("Set Up as Device Owner", fontWeight = FontWeight.SemiBold) }
        OutlinedButton(onClick = onSetProfileOwner, modifier = Modifier.fillMaxWidth()) {
            Text("Set Up Work Profile", color = c.textSecondary)
        }
        // Refresh only calls back; the card changes when the caller passes in new flags.
        TextButton(onClick = onRefresh) { Text("Refresh status", color = c.cyan) }
    }
}

/** Half-width tile that opens one area; [activeLabel] adds a status badge. */
@Composable
internal fun CategoryTile(
    icon: ImageVector,
    title: String,
    subtitle: String,
    color: Color,
    modifier: Modifier = Modifier,
    activeLabel: String? = null,
    onClick: () -> Unit,
) {
    val c = LocalAppColors.current
    // The caller's modifier, such as a weight in a Row, comes first, then glass, then clickable.
    // That makes the whole clipped tile the tap target, with padding inside it.
    Column(
        modifier.glass().clickable(onClick = onClick).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TintedIcon(icon, color)
            // The weighted spacer pushes the badge to the right edge; with no activeLabel the row
            // holds just the icon.
            Spacer(Modifier.weight(1f))
            activeLabel?.let {
                Box(Modifier.clip(RoundedCornerShape(6.dp)).background(color.copy(alpha = 0.15f))) {
                    CategoryBadge(it, color)
                }
            }
        }
        // Together with the column's 4 dp spacing on each side, this spacer leaves 4 + 4 + 4 = 12
        // dp between the icon row and the title.
        Spacer(Modifier.size(4.dp))
        Text(title, color = c.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = c.textSecondary, fontSize = 11.sp)
    }
}

/** Full-width row that opens one area. */
@Composable
internal fun NavCard(
    icon: ImageVector,
    title: String,
    subtitle: String,
    color: Color,
    onClick: () -> Unit,
) {
    val c = LocalAppColors.current
    // Same modifier order as CategoryTile, so the full-width row is the tap target and ripples
    // stay inside its shape.
    Row(
        Modifier.fillMaxWidth().glass().clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TintedIcon(icon, color)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = c.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = c.textSecondary, fontSize = 11.sp)
        }
        // The chevron is decorative and has no content description; the title carries the meaning.
        Icon(Icons.Outlined.ChevronRight, contentDescription = null, tint = c.textSecondary)
    }
}

/** Glass card with an icon title row; [content] lays out its own padding. */
@Composable
internal fun PolicyCard(
    icon: ImageVector,
    title: String,
    color: Color,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalAppColors.current
    // The column itself has no padding, so content runs edge to edge. Rows such as PolicyToggleRow
    // bring their own 16 dp horizontal padding to line up with the header.
    Column(Modifier.fillMaxWidth().glass()) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(10.dp))
            Text(title, color = c.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        PolicyDivider()
        // content runs in this ColumnScope, so its children can use weight or align, and they
        // stack under the divider.
        content()
    }
}

/** Thin line between the rows of a card. */
@Composable
internal fun PolicyDivider() {
    // Inset 16 dp on both sides to line up with the row text, and drawn in the card border colour.
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 16.dp),
        thickness = 1.dp,
        color = LocalAppColors.current.cardBorder,
    )
}

/** One policy switch: icon, title, the restriction it sets, and the switch showing its state. */
@Composable
internal fun PolicyToggleRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    val c = LocalAppColors.current
    // The 16 dp and 12 dp padding matches the PolicyCard header, so rows and dividers stack
    // evenly.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = c.cyan, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = c.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = c.textSecondary, fontSize = 11.sp)
        }
        Spacer(Modifier.width(8.dp))
        // checked is taken as given on each recomposition; the row keeps no state of its own and
        // only forwards the change.
        GlassSwitch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/** Body of the Quick Actions card. */
@Composable
internal fun ColumnScope.QuickActionsContent(c: com.core.mdm.ui.theme.AppColors, viewModel: DashboardViewModel) {
    // Declared on ColumnScope, so it can be called only inside a column such as PolicyCard's
    // content; it passes the palette and view model on unchanged.
    PolicyCardActions(c, viewModel)
}

/** Spinner while a refresh runs, the refresh arrow otherwise. */
@Composable
internal fun RefreshIcon(isRefreshing: Boolean, tint: Color) {
    // Both branches use the same tint, so only the shape changes when a refresh starts or ends.
    if (isRefreshing) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = tint, strokeWidth = 2.dp)
    } else {
        Icon(Icons.Filled.Refresh, contentDescription = "Refresh", tint = tint)
    }
}

/** Outlined text field colours in the app palette. */
@Composable
internal fun mdmTextFieldColors(): TextFieldColors {
    // Only text, border, cursor and placeholder colours are set; the rest keep the Material
    // defaults. Focus shows as a cyan border and cursor, and the unfocused border uses the card
    // border colour.
    val c = LocalAppColors.current
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = c.textPrimary,
        unfocusedTextColor = c.textPrimary,
        focusedBorderColor = c.cyan,
        unfocusedBorderColor = c.cardBorder,
        cursorColor = c.cyan,
        focusedPlaceholderColor = c.textMuted,
        unfocusedPlaceholderColor = c.textMuted,
    )
}
