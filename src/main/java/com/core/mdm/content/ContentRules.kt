/*
 * Holds a fixed catalogue of app sections that can be blocked one by one, each tied to the
 * packages it appears in and to a Detector of resource-ids, visible labels and activity class
 * names. Private package-family lists are shared by several sections, so one rule covers variants
 * such as a lite or business build. Callers can read SECTIONS directly. sectionsFor keeps, in
 * catalogue order, each section whose package list contains the exact package string. byApp groups
 * the sections by display name. Everything is read-only and needs no setup or call order.
 */
package com.core.mdm.content

/**
 * Catalogue of "block only part of the app" rules.
 *
 * Each section is detected by the **resource-ids, visible text and activity names** of
 * its layout, leaving everything else in the app untouched.
 */
object ContentRules {

    /** Key for the blocked section ids. */
    const val KEY_BLOCKED_SECTIONS = "blockedSections"

    /** Key for the per-app WebView allowlist. */
    const val KEY_WEBVIEW_ALLOWED = "webviewAllowedPackages"

    /** Key for the WebView guard flag. */
    const val KEY_WEBVIEW_GUARD = "webviewGuard"

    /**
     * Holds only the first entry of WHATSAPP_PKGS, while the WhatsApp sections take the two-entry
     * list. So sectionsFor(WHATSAPP) and sectionsFor("com.whatsapp.w4b") both return
     * whatsappUpdates, whatsappStatus and whatsappChannels, in that order.
     */
    const val WHATSAPP = "com.whatsapp"

    // ── Package families ──────────────────────────────────────────────────────
    // A rule can target several real apps (e.g. WhatsApp Messenger + WhatsApp Business).
    private val WHATSAPP_PKGS = listOf("com.whatsapp", "com.whatsapp.w4b")
    /**
     * Both entries map to the same three sections, so sectionsFor("com.instagram.lite") returns
     * instagramReels, instagramStories and instagramExplore, exactly as for the main package.
     */
    private val INSTAGRAM_PKGS = listOf("com.instagram.android", "com.instagram.lite")
    /**
     * Stays a one-entry list because Section.packages is a List matched with the in operator. Any
     * package string other than this one matches no YouTube section, so sectionsFor gives no
     * YouTube result for it.
     */
    private val YOUTUBE_PKGS = listOf("com.google.android.youtube")
    /**
     * Both packages share the single facebookReels section. Its texts entry Reels is the same
     * label instagramReels uses, but the Facebook and Instagram package lists do not overlap, so
     * sectionsFor never returns both sections for one package.
     */
    private val FACEBOOK_PKGS = listOf("com.facebook.katana", "com.facebook.lite")
    /**
     * Only one package, and one section, snapchatStories, whose detector has two texts and no
     * activities. byApp returns six keys in first-appearance order, because groupBy keeps
     * insertion order: WhatsApp and Instagram hold three sections each, while YouTube, Facebook,
     * Snapchat and TikTok hold one each.
     */
    private val SNAPCHAT_PKGS = listOf("com.snapchat.android")
    /**
     * Both packages share tiktokFeed. Like every section outside WhatsApp, its Detector leaves
     * activities at the default empty list, so its only signals are its viewIds and its texts
     * entry For You.
     */
    private val TIKTOK_PKGS = listOf("com.zhiliaoapp.musically", "com.ss.android.ugc.trill")

    /**
     * Signals that identify a section.
     * [viewIds] are full resource-ids, [texts] are visible labels, [activities] are
     * fully-qualified activity class names.
     */
    data class Detector(
        val viewIds: List<String> = emptyList(),
        val texts: List<String> = emptyList(),
        val activities: List<String> = emptyList(),
    )

    /**
     * One blockable section. sectionsFor matches on packages and byApp groups on app, while id,
     * label and description carry no logic in this object. As a data class, two sections with
     * equal fields compare equal. Detectors may overlap between sections: whatsappUpdates lists
     * every viewId and activity of whatsappStatus and whatsappChannels, and the label Updates
     * appears in both Updates and Status, so one screen can match more than one section. The ten
     * ids in SECTIONS are all distinct, but nothing here checks that.
     */
    data class Section(
        val id: String,
        val app: String,             // human-readable app name
        val label: String,           // section name
        val description: String,     // short description of what gets blocked
        val packages: List<String>,  // package ids this section can appear in
        val detector: Detector,
    )

    /** The catalogue of blockable sections. */
    val SECTIONS: List<Section> = listOf(
        // ── WhatsApp ────────────────────────────────────────────────────────
        Section(
            id = "whatsappUpdates",
            app = "WhatsApp",
            label = "Updates tab (Status + Channels)",
            description = "The whole Updates tab at once — chats and calls keep working",
            packages = WHATSAPP_PKGS,
            detector = Detector(
                viewIds = listOf(
                    "com.whatsapp:id/updates_fragment",
                    "com.whatsapp:id/tab_updates",
                    "com.whatsapp:id/status_tab_layout",
                    "com.whatsapp:id/status_list",
                    "com.whatsapp:id/status_pager",
                    "com.whatsapp:id/statusesfragment",
                    "com.whatsapp:id/newsletter_list",
                    "com.whatsapp:id/channels_tab",
                    "com.whatsapp:id/newsletter_directory_list",
                ),
                texts = listOf("Updates"),
                // Status playback / composer + channel browsing screens.
                activities = listOf(
                    "com.whatsapp.status.playback.StatusPlaybackActivity",
                    "com.whatsapp.status.posting.TextStatusComposerActivity",
                    "com.whatsapp.newsletter.ui.NewsletterDirectoryActivity",
                    "com.whatsapp.newsletter.ui.NewsletterProfileActivity",
                ),
            ),
        ),
        Section(
            id = "whatsappStatus",
            app = "WhatsApp",
            label = "Status",
            description = "The Status (stories) tab — chats and calls keep working",
            packages = WHATSAPP_PKGS,
            detector = Detector(
                viewIds = listOf(
                    "com.whatsapp:id/status_tab_layout",
                    "com.whatsapp:id/status_list",
                    "com.whatsapp:id/status_pager",
                    "com.whatsapp:id/statusesfragment",
                ),
                texts = listOf("Status", "Updates"),
                activities = listOf(
                    "com.whatsapp.status.playback.StatusPlaybackActivity",
                    "com.whatsapp.status.posting.TextStatusComposerActivity",
                ),
            ),
        ),
        Section(
            id = "whatsappChannels",
            app = "WhatsApp",
            label = "Channels",
            description = "The Channels / Updates feed — chats and calls keep working",
            packages = WHATSAPP_PKGS,
            detector = Detector(
                viewIds = listOf(
                    "com.whatsapp:id/newsletter_list",
                    "com.whatsapp:id/channels_tab",
                    "com.whatsapp:id/newsletter_directory_list",
                ),
                texts = listOf("Channels"),
                activities = listOf(
                    "com.whatsapp.newsletter.ui.NewsletterDirectoryActivity",
                    "com.whatsapp.newsletter.ui.NewsletterProfileActivity",
                ),
            ),
        ),

        // ── Instagram ───────────────────────────────────────────────────────
        Section(
            id = "instagramReels",
            app = "Instagram",
            label = "Reels",
            description = "The Reels video feed — messages and posts keep working",
            packages = INSTAGRAM_PKGS,
            detector = Detector(
                viewIds = listOf(
                    "com.instagram.android:id/clips_tab",
                    "com.instagram.android:id/clips_viewer_root",
                    "com.instagram.android:id/clips_swipe_refresh_container",
                ),
                texts = listOf("Reels"),
            ),
        ),
        Section(
            id = "instagramStories",
            app = "Instagram",
            label = "Stories",
            description = "Stories at the top of the feed and in full screen",
            packages = INSTAGRAM_PKGS,
            detector = Detector(
                viewIds = listOf(
                    "com.instagram.android:id/reel_viewer_root",
                    "com.instagram.android:id/reel_view_pager",
                ),
                texts = listOf("Stories"),
            ),
        ),
        Section(
            id = "instagramExplore",
            app = "Instagram",
            label = "Explore",
            description = "The Explore / search discovery feed",
            packages = INSTAGRAM_PKGS,
            detector = Detector(
                viewIds = listOf(
                    "com.instagram.android:id/explore_tab",
                    "com.instagram.android:id/discovery_recycler_view",
                ),
                texts = listOf("Explore"),
            ),
        ),

        // ── YouTube ─────────────────────────────────────────────────────────
        Section(
            id = "youtubeShorts",
            app = "YouTube",
            label = "Shorts",
            description = "The Shorts feed — normal videos keep working",
            packages = YOUTUBE_PKGS,
            detector = Detector(
                viewIds = listOf(
                    "com.google.android.youtube:id/reel_recycler",
                    "com.google.android.youtube:id/reel_player_page_container",
                    "com.google.android.youtube:id/shorts_container",
                ),
                texts = listOf("Shorts"),
            ),
        ),

        // ── Facebook ────────────────────────────────────────────────────────
        Section(
            id = "facebookReels",
            app = "Facebook",
            label = "Reels & Stories",
            description = "Facebook's Reels feed and Stories viewer",
            packages = FACEBOOK_PKGS,
            detector = Detector(
                viewIds = listOf(
                    "com.facebook.katana:id/reels_viewer_root",
                    "com.facebook.katana:id/story_viewer_root",
                ),
                texts = listOf("Reels"),
            ),
        ),

        // ── Snapchat ────────────────────────────────────────────────────────
        Section(
            id = "snapchatStories",
            app = "Snapchat",
            label = "Stories & Spotlight",
            description = "The Stories and Spotlight feeds — chats keep working",
            packages = SNAPCHAT_PKGS,
            detector = Detector(
                viewIds = listOf(
                    "com.snapchat.android:id/spotlight_view",
                    "com.snapchat.android:id/ngs_spotlight_icon_container",
                    "com.snapchat.android:id/stories_page",
                ),
                texts = listOf("Spotlight", "Stories"),
            ),
        ),

        // ── TikTok ──────────────────────────────────────────────────────────
        Section(
            id = "tiktokFeed",
            app = "TikTok",
            label = "For You feed",
            description = "The endless video feed — messages keep working",
            packages = TIKTOK_PKGS,
            detector = Detector(
                viewIds = listOf(
                    "com.zhiliaoapp.musically:id/main_tab_host",
                    "com.zhiliaoapp.musically:id/viewpager",
                ),
                texts = listOf("For You"),
            ),
        ),
    )

    /** Sections that can appear in the given package. */
    fun sectionsFor(pkg: String): List<Section> =
        SECTIONS.filter { pkg in it.packages }

    /** Sections grouped by app. */
    fun byApp(): Map<String, List<Section>> =
        SECTIONS.groupBy { it.app }
}
