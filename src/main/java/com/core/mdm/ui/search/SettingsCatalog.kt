/*
 * Holds a fixed catalog of 44 entries (9 REMOTE, 23 LOCAL, 12 SCREEN) describing the app's toggles
 * and screens, and the two operations that read it. search turns a typed query into a ranked
 * subset of ENTRIES by lowercase substring matching, with title matches placed first. localValue
 * maps an entry key to the matching Boolean field of a DashboardUiState, so the current state of a
 * LOCAL entry can be read. Each LOCAL key in ENTRIES has a branch there, while REMOTE and SCREEN
 * keys fall through to false. All state is the immutable ENTRIES list, and its order sets the
 * order of equally ranked search results.
 */
package com.core.mdm.ui.search

import com.core.mdm.ui.dashboard.DashboardUiState
import java.util.Locale

/**
 * Every controllable thing in the app, in one searchable list. Each entry
 * names the toggle (or screen) it refers to.
 */
object SettingsCatalog {

    /**
     * Each LOCAL key has a branch in localValue, and REMOTE and SCREEN keys return false there. In
     * ENTRIES only SCREEN entries set a route.
     */
    enum class Kind { LOCAL, REMOTE, SCREEN }

    /**
     * search reads title, subtitle, keywords and category, while key and route are never searched.
     * keywords is one space-separated string, not a list. Mixed-case words such as
     * DISALLOW_INSTALL_APPS still match because search lowercases the whole text first.
     */
    data class Entry(
        val key: String,
        val title: String,
        val subtitle: String,
        val category: String,
        val kind: Kind,
        /** Extra words that should find this even if the title differs. */
        val keywords: String,
        /** Navigation route for SCREEN entries. */
        val route: String? = null,
    )

    /**
     * Exists only to shorten the ENTRIES list. keywords and route have defaults, so a REMOTE or
     * LOCAL entry written without route gets null. Every entry in ENTRIES passes keywords, so the
     * empty default is never used there.
     */
    private fun e(
        key: String,
        title: String,
        subtitle: String,
        category: String,
        kind: Kind,
        keywords: String = "",
        route: String? = null,
    ) = Entry(key, title, subtitle, category, kind, keywords, route)

    /**
     * Order matters. search sorts stably, so entries with the same rank keep this order: REMOTE
     * first, then LOCAL, then SCREEN. LOCAL keys must exactly match, including case, the string
     * branches in localValue. A key renamed here but not there makes localValue return false for
     * that toggle without any error.
     */
    val ENTRIES: List<Entry> = listOf(
        // ── Remote restrictions, switched from the website ────────────────────
        e("whatsappBlocked", "Block WhatsApp",
            "Pauses WhatsApp and blocks whatsapp.com", "Blocking & Access", Kind.REMOTE,
            "whatsapp chat messaging"),
        e("socialMediaBlocked", "Block Social Media",
            "Instagram, Facebook, TikTok, Snapchat, X, YouTube, Telegram…", "Blocking & Access",
            Kind.REMOTE, "instagram facebook tiktok snapchat twitter youtube telegram discord reddit social"),
        e("aiChatsBlocked", "Block AI Chats",
            "ChatGPT, Claude, Gemini, Copilot, Perplexity, Grok…", "Blocking & Access",
            Kind.REMOTE, "chatgpt claude gemini copilot perplexity grok bard ai chatbot"),
        e("webviewDisabled", "Block all in-app browsers",
            "Stops web pages inside every app", "Blocking & Access", Kind.REMOTE,
            "webview web browser in-app internet"),
        e("remoteOnly", "Remote-Only Mode",
            "Settings can only be changed from the website", "Blocking & Access", Kind.REMOTE,
            "remote lock website only kiosk"),
        e("appsControlBlocked", "Lock App Settings",
            "Stops uninstalling, force-stopping or clearing app data", "Phone & communication",
            Kind.REMOTE, "uninstall force stop clear data cache apps control settings"),
        e("allCallsBlocked", "Block All Calls",
            "No calls can be made and the dialler is hidden", "Phone & communication", Kind.REMOTE,
            "call phone dialler dialer telephone"),
        e("smsBlocked", "Block SMS & MMS",
            "No texts can be sent and messaging apps are paused", "Phone & communication",
            Kind.REMOTE, "sms mms text message texting"),
        e("hotspotBlocked", "Block Hotspot",
            "Stops sharing this phone's internet", "Phone & communication", Kind.REMOTE,
            "hotspot tether tethering share internet"),

        // ── Local device settings, applied on-device ──────────────────────────
        e("installAppsBlocked", "Block App Installation",
            "Nothing new can be installed from the Play Store", "Installing apps", Kind.LOCAL,
            "install play store DISALLOW_INSTALL_APPS"),
        e("uninstallAppsBlocked", "Block App Uninstallation",
            "Apps already on the phone can't be removed", "Installing apps", Kind.LOCAL,
            "uninstall remove delete DISALLOW_UNINSTALL_APPS"),
        e("unknownSourcesBlocked", "Block Sideloading",
            "Blocks installing apps from files or websites", "Installing apps", Kind.LOCAL,
            "sideload apk unknown sources DISALLOW_INSTALL_UNKNOWN_SOURCES"),
        e("playStoreHidden", "Hide Play Store",
            "Takes the Play Store off the home screen", "Installing apps", Kind.LOCAL,
            "play store google hide"),
        e("browsersHidden", "Hide Browsers",
            "Takes Chrome, Firefox and other browsers off the home screen", "Installing apps",
            Kind.LOCAL, "chrome firefox browser hide internet"),
        e("safeBootBlocked", "Prevent Safe Boot",
            "Stops restarting into safe mode to get around the rules", "Stop the rules being bypassed",
            Kind.LOCAL, "safe boot recovery DISALLOW_SAFE_BOOT"),
        e("factoryResetBlocked", "Prevent Factory Reset",
            "Stops a reset from Settings wiping the phone", "Stop the rules being bypassed",
            Kind.LOCAL, "factory reset wipe erase DISALLOW_FACTORY_RESET"),
        e("debuggingBlocked", "Disable Developer Options & ADB",
            "Stops the phone being controlled over a USB cable", "Stop the rules being bypassed",
            Kind.LOCAL, "developer adb usb debugging DISALLOW_DEBUGGING_FEATURES"),
        e("addUserBlocked", "Prevent Multi-User Profiles",
            "Only one user account on this phone", "Stop the rules being bypassed", Kind.LOCAL,
            "user profile multi account DISALLOW_ADD_USER"),
        e("userSwitchBlocked", "Block User Switching",
            "Stops switching to another user account", "Stop the rules being bypassed", Kind.LOCAL,
            "switch user account DISALLOW_USER_SWITCH"),
        e("screenCaptureDisabled", "Disable Screen Capture",
            "No screenshots and no screen recording", "Stop the rules being bypassed", Kind.LOCAL,
            "screenshot screen record capture"),
        e("cameraDisabled", "Disable Camera",
            "Turns the camera off for every app", "Stop the rules being bypassed", Kind.LOCAL,
            "camera photo video picture"),
        e("wifiConfigBlocked", "Lock Wi-Fi Configuration",
            "Wi-Fi networks can't be added or changed", "Phone settings", Kind.LOCAL,
            "wifi wi-fi network DISALLOW_CONFIG_WIFI"),
        e("mobileNetworksBlocked", "Lock Cellular Data Settings",
            "Mobile data settings can't be changed", "Phone settings", Kind.LOCAL,
            "mobile data cellular apn carrier sim"),
        e("bluetoothConfigBlocked", "Lock Bluetooth Settings",
            "No new Bluetooth devices can be paired", "Phone settings", Kind.LOCAL,
            "bluetooth pair pairing"),
        e("vpnBlocked", "Block VPN Configuration",
            "No VPN can be set up on the phone", "Phone settings", Kind.LOCAL, "vpn proxy tunnel"),
        e("statusBarDisabled", "Lock Status Bar",
            "The bar you pull down from the top stops working", "Phone settings", Kind.LOCAL,
            "status bar notification shade quick settings pull down"),
        e("networkResetBlocked", "Block Network Reset",
            "Stops resetting all network settings at once", "Phone settings", Kind.LOCAL,
            "network reset DISALLOW_NETWORK_RESET"),
        e("usbTransferBlocked", "Block USB File Transfer",
            "No files can be copied over a USB cable", "Hardware", Kind.LOCAL,
            "usb file transfer mtp cable"),
        e("bluetoothDisabled", "Disable Bluetooth",
            "Turns Bluetooth off completely", "Hardware", Kind.LOCAL,
            "bluetooth off disable"),
        e("outgoingCallsBlocked", "Block Outgoing Calls",
            "No calls can be made from this phone", "Hardware", Kind.LOCAL,
            "call outgoing phone dial"),
        e("physicalMediaBlocked", "Block Physical Media",
            "SD cards and USB sticks won't work", "Hardware", Kind.LOCAL,
            "sd card storage usb stick media"),
        e("mdmUninstallProtected", "Protect MDM from Uninstall",
            "CORE MDM itself can't be uninstalled", "Hardware", Kind.LOCAL,
            "protect uninstall coremdm mdm self"),

        // ── Destinations ──────────────────────────────────────────────────────
        e("screen_content", "Block parts of apps",
            "WhatsApp Updates, Status, Channels, Reels, Shorts, Stories", "Screens", Kind.SCREEN,
            "whatsapp status channels updates reels shorts stories explore spotlight section webview per-app web", route = "content_rules"),
        e("screen_limits", "Time Limits", "How long an app may be used each day", "Screens",
            Kind.SCREEN, "time limit daily minutes usage screen time allowance", route = "time_limits"),
        e("screen_apps", "Managed Apps", "See every app and hide, pause or block it", "Screens",
            Kind.SCREEN, "apps manage hide pause block suspend list", route = "apps"),
        e("screen_filter", "Content Filter", "Block websites across all apps", "Screens", Kind.SCREEN,
            "filter dns website block content adult", route = "filter"),
        e("screen_org", "Organization", "Join an organization with a code", "Screens", Kind.SCREEN,
            "organization org join code charity school company group", route = "org"),
        e("screen_kiosk", "Single-app mode", "Lock the phone to one or a few apps", "Screens", Kind.SCREEN,
            "kiosk lock task single app mode", route = "kiosk"),
        e("screen_telemetry", "Phone details", "Battery, storage and network", "Screens", Kind.SCREEN,
            "battery storage network details diagnostics info", route = "telemetry"),
        e("screen_policies", "Device Policies", "Blocking, restrictions and anti-bypass controls",
            "Screens", Kind.SCREEN,
            "policies restrictions block whatsapp social ai calls sms hotspot install", route = "policies"),
        e("screen_parental", "Parental Controls", "Screen time window, email and SMS", "Screens",
            Kind.SCREEN, "parental screen time schedule email sms kids", route = "parental"),
        e("screen_location", "Location & Tracking", "GPS tracking, geofence and usage stats", "Screens",
            Kind.SCREEN, "location gps tracking geofence map usage", route = "location"),
        e("screen_remote", "Remote Control", "Alarm and remote commands", "Screens", Kind.SCREEN,
            "remote alarm ring find command", route = "remote"),
        e("screen_pin", "App PIN Lock", "Change the PIN that protects this app", "Screens",
            Kind.SCREEN, "pin passcode password lock security", route = "pin_setup"),
    )

    /** Rank results: a substring hit anywhere, title hits first, stable order. */
    fun search(query: String): List<Entry> {
        // Trimming drops stray spaces around the query. Locale.ROOT makes lowercasing the same on
        // every device, so the user's language settings cannot change which letters match. For
        // example, "  WiFi " becomes "wifi".
        val q = query.trim().lowercase(Locale.ROOT)
        // A query that is empty or only whitespace gives no results rather than the whole catalog.
        if (q.isBlank()) return emptyList()
        // The four fields are joined with single spaces and the query is matched as one contiguous
        // substring. So "chat messaging" matches the WhatsApp entry's keywords, and a query can
        // even span two fields, as "whatsapp pauses" does across that entry's title and subtitle.
        // Words given in a different order do not match.
        return ENTRIES
            .filter { e ->
                "${e.title} ${e.subtitle} ${e.keywords} ${e.category}".lowercase(Locale.ROOT).contains(q)
            }
            .sortedBy { e ->
                val inTitle = e.title.lowercase(Locale.ROOT).contains(q)
                // Title hits rank 0 and every other match ranks 1. Because sortedBy is stable,
                // each group keeps ENTRIES order. For "whatsapp", the "Block WhatsApp" entry ranks
                // 0, while screen_content (subtitle) and screen_policies (keywords) rank 1, giving
                // that three-entry order. For "wifi", the only match is wifiConfigBlocked, at rank
                // 1, since its title spells "wi-fi".
                if (inTitle) 0 else 1
            }
    }

    /** Current value for a local toggle; false for any other key. */
    fun localValue(state: DashboardUiState, key: String): Boolean = when (key) {
        "wifiConfigBlocked" -> state.wifiConfigBlocked
        "mobileNetworksBlocked" -> state.mobileNetworksBlocked
        "bluetoothConfigBlocked" -> state.bluetoothConfigBlocked
        "bluetoothDisabled" -> state.bluetoothDisabled
        "statusBarDisabled" -> state.statusBarDisabled
        "networkResetBlocked" -> state.networkResetBlocked
        "usbTransferBlocked" -> state.usbTransferBlocked
        "outgoingCallsBlocked" -> state.outgoingCallsBlocked
        "physicalMediaBlocked" -> state.physicalMediaBlocked
        "unknownSourcesBlocked" -> state.unknownSourcesBlocked
        "installAppsBlocked" -> state.installAppsBlocked
        "uninstallAppsBlocked" -> state.uninstallAppsBlocked
        "playStoreHidden" -> state.playStoreHidden
        "browsersHidden" -> state.browsersHidden
        "cameraDisabled" -> state.cameraDisabled
        "screenCaptureDisabled" -> state.screenCaptureDisabled
        "safeBootBlocked" -> state.safeBootBlocked
        "factoryResetBlocked" -> state.factoryResetBlocked
        "debuggingBlocked" -> state.debuggingBlocked
        "addUserBlocked" -> state.addUserBlocked
        "userSwitchBlocked" -> state.userSwitchBlocked
        "mdmUninstallProtected" -> state.mdmUninstallProtected
        "vpnBlocked" -> state.vpnBlocked
        else -> false
    }
}
