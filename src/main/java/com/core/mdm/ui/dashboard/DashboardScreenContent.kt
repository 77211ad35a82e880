/*
 * Renders the dashboard body as a callable object. The screen builds one instance holding the UI
 * state, navigation lambdas, activity-result launchers and dialog flags, then calls it with the
 * scaffold padding. Each call reads DashboardUiState: while it is loading, only a centred spinner
 * is shown. Otherwise one scrolling column stacks the status card, an optional admin setup card,
 * pairs of category tiles, navigation cards, quick actions, settings cards and the danger zone.
 * Taps leave this class through the passed lambdas, the view model, the launchers or the shared
 * dialog flags; nothing here keeps state of its own.
 */
package com.core.mdm.ui.dashboard

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.Analytics
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.FamilyRestroom
import androidx.compose.material.icons.outlined.FlashOn
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.LockPerson
import androidx.compose.material.icons.outlined.SettingsRemote
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.core.mdm.MdmDeviceAdmin
import com.core.mdm.ui.theme.LocalAppColors

/**
 * Content of DashboardScreen, laid out inside the given padding.
 *
 * Holds all the device-management tiles: status card, category tiles,
 * nav cards, quick actions, device settings, PIN security, danger zone.
 */
internal class DashboardScreenContent(
    private val state: State<DashboardUiState>,
    private val onNavigateToOrg: () -> Unit,
    private val onNavigateToLocation: () -> Unit,
    private val onNavigateToTelemetry: () -> Unit,
    private val onNavigateToPinSetup: () -> Unit,
    private val viewModel: DashboardViewModel,
    private val adminLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val provisionDeviceLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val provisionProfileLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val onNavigateToPolicies: () -> Unit,
    private val onNavigateToFilter: () -> Unit,
    private val isDummyBrowserRunning: State<Boolean>,
    private val isFilterRunning: State<Boolean>,
    private val onNavigateToParental: () -> Unit,
    private val onNavigateToApps: () -> Unit,
    private val onNavigateToKiosk: () -> Unit,
    private val onNavigateToRemote: () -> Unit,
    private val onNavigateToLimits: () -> Unit,
    private val onNavigateToContent: () -> Unit,
    private val showDisconnectDialog: MutableState<Boolean>,
    private val showWipeDialog: MutableState<Boolean>,
    private val showRemoveMdmDialog: MutableState<Boolean>,
) {
    /**
     * The padding is the only argument because every other dependency comes from the constructor
     * fields. The instance's creator decides how long those fields live, and this body only reads
     * them.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Reading state.value inside composition subscribes this body to the UI state, so each new
        // DashboardUiState recomposes it. The single snapshot s feeds every card below, so all of
        // them see the same values in one frame.
        val s = state.value

        // The loading branch still applies the outer padding, so the spinner centres within the
        // same area the column would occupy.
        if (s.isLoading) {
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = LocalAppColors.current.cyan) }
            // Returning early skips the whole column, so no card, tile or launcher callback is
            // composed until isLoading turns false. The palette lookup below happens only on the
            // loaded path.
            return
        }

        // The palette is read once and reused for every accent. The column that follows applies
        // the outer padding before verticalScroll, so those insets stay fixed, and applies the
        // 16/12 dp padding after it, so that spacing scrolls with the content.
        val c = LocalAppColors.current

        // ── Scrollable column ─────────────────────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {

            // ── Status card ───────────────────────────────────────────────
            StatusCard(
                isAdminActive  = s.isAdminActive,
                isDeviceOwner  = s.isDeviceOwner,
                deviceModel    = s.deviceModel,
                androidVersion = s.androidVersion,
                onLockDevice   = viewModel::lockDevice,
                onReboot       = viewModel::reboot,
            )

            // The setup card appears only while the app is not device owner and disappears once
            // the state reports isDeviceOwner true, whatever isAdminActive says. Inside this
            // branch, the isDeviceOwner value handed to the card is therefore always false.
            if (!s.isDeviceOwner) {
                // Each setup callback builds a fresh intent on tap that names MdmDeviceAdmin as
                // the admin component. Each hands its intent to a different launcher, so the three
                // results arrive through separate launchers supplied by the caller. onRefresh
                // calls viewModel.refresh.
                DeviceAdminCard(
                    isAdminActive = s.isAdminActive,
                    isDeviceOwner = s.isDeviceOwner,
                    onActivateAdmin = {
                        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
                            // EXTRA_DEVICE_ADMIN tells the system activation screen which receiver
                            // to enable. The ComponentName pairs this app's package, taken from
                            // context, with the MdmDeviceAdmin class.
                            putExtra(
                                DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                                ComponentName(context, MdmDeviceAdmin::class.java),
                            )
                            // The system shows this explanation text to the user on its
                            // add-device-admin screen.
                            putExtra(
                                DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                                "Required to enforce device policies and restrictions.",
                            )
                        }
                        adminLauncher.launch(intent)
                    },
                    onSetDeviceOwner = {
                        val intent = Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE).apply {
                            // Device-owner provisioning uses the provisioning-specific extra for
                            // the admin component, not EXTRA_DEVICE_ADMIN as in the activation
                            // intent above.
                            putExtra(
                                DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                                ComponentName(context, MdmDeviceAdmin::class.java),
                            )
                            // Asks the provisioning flow to skip its encryption step.
                            putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION, true)
                        }
                        provisionDeviceLauncher.launch(intent)
                    },
                    onSetProfileOwner = {
                        val intent = Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE).apply {
                            // Profile provisioning passes only the admin component. Unlike the
                            // device-owner intent, it sets no skip-encryption extra.
                            putExtra(
                                DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                                ComponentName(context, MdmDeviceAdmin::class.java),
                            )
                        }
                        provisionProfileLauncher.launch(intent)
                    },
                    onRefresh = viewModel::refresh,
                )
            }

            // ── Device Management category grid ───────────────────────────
            SectionLabel("DEVICE MANAGEMENT")

            // Each row splits its width between two tiles with weight(1f), giving both an equal
            // share. For example, on a 360 dp screen with no horizontal scaffold inset: 360 − 32
            // padding − 10 gap = 318, so each tile is 159 dp wide. Top alignment keeps a tile with
            // a longer subtitle from shifting its neighbour vertically.
            Row(
                modifier          = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                CategoryTile(
                    icon        = Icons.Outlined.AdminPanelSettings,
                    title       = "Device Policies",
                    subtitle    = "Restrictions & security controls",
                    color       = c.red,
                    modifier    = Modifier.weight(1f),
                    onClick     = onNavigateToPolicies,
                )
                // Only this tile gets an activeLabel. Reading the two running flags here ties this
                // tile's badge to changes in either State.
                CategoryTile(
                    icon        = Icons.Filled.Shield,
                    title       = "Network & Filter",
                    subtitle    = "DNS, VPN & content filter",
                    color       = c.green,
                    modifier    = Modifier.weight(1f),
                    activeLabel = when {
                        // The when checks its branches in order, so when both the dummy browser
                        // and the filter report running, the badge reads VPN rather than ON.
                        isDummyBrowserRunning.value -> "VPN"
                        // ON shows only when the filter runs without the dummy browser; when
                        // neither runs, the label is null.
                        isFilterRunning.value       -> "ON"
                        else                        -> null
                    },
                    onClick     = onNavigateToFilter,
                )
            }

            // Same two-equal-tile layout as the first row; the two rows after it repeat the
            // pattern for kiosk/remote and limits/screen guard.
            Row(
                modifier          = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                CategoryTile(
                    icon        = Icons.Outlined.FamilyRestroom,
                    title       = "Parental Controls",
                    subtitle    = "Screen time, email & SMS",
                    color       = c.purple,
                    modifier    = Modifier.weight(1f),
                    onClick     = onNavigateToParental,
                )
                CategoryTile(
                    icon        = Icons.Outlined.Apps,
                    title       = "App Manager",
                    subtitle    = "Block & manage individual apps",
                    color       = c.cyan,
                    modifier    = Modifier.weight(1f),
                    onClick     = onNavigateToApps,
                )
            }

            // Kiosk Mode + Remote Control
            Row(
                modifier          = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                CategoryTile(
                    icon        = Icons.Outlined.LockPerson,
                    title       = "Kiosk Mode",
                    subtitle    = "Lock device to specific apps",
                    color       = c.orange,
                    modifier    = Modifier.weight(1f),
                    onClick     = onNavigateToKiosk,
                )
                // Shares the red accent with Device Policies, so colour alone does not identify a
                // tile.
                CategoryTile(
                    icon        = Icons.Outlined.SettingsRemote,
                    title       = "Remote Control",
                    subtitle    = "Alarm & remote commands",
                    color       = c.red,
                    modifier    = Modifier.weight(1f),
                    onClick     = onNavigateToRemote,
                )
            }

            // Time Limits + Screen Guard
            Row(
                modifier          = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                CategoryTile(
                    icon        = Icons.Outlined.Timer,
                    title       = "Time Limits",
                    subtitle    = "Daily allowance per app",
                    color       = c.yellow,
                    modifier    = Modifier.weight(1f),
                    onClick     = onNavigateToLimits,
                )
                // Its callback is onNavigateToContent, so this tile's title does not match its
                // callback's name.
                CategoryTile(
                    icon        = Icons.Outlined.VisibilityOff,
                    title       = "Screen Guard",
                    subtitle    = "Block Reels, Shorts, Status & in-app web",
                    color       = c.purple,
                    modifier    = Modifier.weight(1f),
                    onClick     = onNavigateToContent,
                )
            }

            // ── Organization nav card ─────────────────────────────────────
            NavCard(
                icon     = Icons.Outlined.Groups,
                title    = "Organization",
                subtitle = "Join a group and follow its shared rules",
                color    = c.cyan,
                onClick  = onNavigateToOrg,
            )

            // ── Location & Tracking nav card ──────────────────────────────
            NavCard(
                icon     = Icons.Outlined.LocationOn,
                title    = "Location & Tracking",
                subtitle = "GPS tracking, geofencing, usage stats",
                color    = c.green,
                onClick  = onNavigateToLocation,
            )

            // ── Device Details nav card ───────────────────────────────────
            NavCard(
                icon     = Icons.Outlined.Analytics,
                title    = "Device Details",
                subtitle = "Battery, storage, network diagnostics",
                color    = c.cyan,
                onClick  = onNavigateToTelemetry,
            )

            // ── Quick actions card ────────────────────────────────────────
            SectionLabel("QUICK ACTIONS")
            // PolicyCard takes a trailing composable body, and the card's content is whatever that
            // lambda emits.
            PolicyCard(
                icon  = Icons.Outlined.FlashOn,
                title = "Quick Actions",
                color = c.yellow,
            ) {
                // The quick actions receive the palette and the whole view model rather than
                // individual callbacks.
                QuickActionsContent(c, viewModel)
            }

            // ── This device card ──────────────────────────────────────────
            SectionLabel("SETTINGS")
            // ThisDeviceCard and GeneralSettingsCard take no arguments, so none of the snapshot s
            // flows into them.
            ThisDeviceCard()

            // ── General Settings card ─────────────────────────────────────
            GeneralSettingsCard()

            // ── PIN security card ─────────────────────────────────────────
            PinSecurityCard(onNavigateToPinSetup)

            // ── Danger Zone card ──────────────────────────────────────────
            SectionLabel("DANGER ZONE")
            // The danger zone uses the same PolicyCard shell as quick actions, with the red accent
            // and a warning icon.
            PolicyCard(
                icon  = Icons.Outlined.Warning,
                title = "Danger Zone",
                color = c.red,
            ) {
                // The three dialog flags are passed as MutableState rather than as plain Booleans,
                // so the callee can write them, and any composable reading those same states
                // recomposes when they change.
                DangerZoneContent(c, showDisconnectDialog, showWipeDialog, showRemoveMdmDialog)
            }

            // Adds trailing room after the last card. The column's 10 dp spacing also applies
            // before this spacer, and the 12 dp bottom padding after it, giving 10 + 16 + 12 = 38
            // dp below the danger zone.
            Spacer(Modifier.height(16.dp))
        }
    }
}
