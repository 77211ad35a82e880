package com.core.mdm.policy

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.core.mdm.MdmDeviceAdmin
import com.core.mdm.vpn.BlocklistRepository

/**
 * AppBlocker — applique la liste d'apps/sites bloqués.
 *
 * Sur l'appareil :
 *  - WhatsApp bloqué → suspension des paquets WhatsApp (l'app ne s'ouvre plus)
 *    + blocage des domaines WhatsApp sur le VPN.
 *  - SMS bloqué → suspension des applications de messagerie SMS.
 */
object AppBlocker {

    private const val TAG = "AppBlocker"
    private const val PREFS = "mdm_app_blocker"
    private const val KEY_SUSPENDED = "suspended"
    private const val KEY_DOMAINS = "domains"

    // Paquets WhatsApp connus (consumer + WhatsApp Business).
    val WHATSAPP_PACKAGES = listOf(
        "com.whatsapp",
        "com.whatsapp.w4b"
    )

    // Domaines WhatsApp pour le filtrage réseau.
    val WHATSAPP_DOMAINS = listOf(
        "whatsapp.com",
        "whatsapp.net",
        "wa.me"
    )

    // ── Réseaux sociaux ─────────────────────────────────────────────────
    // Réseaux sociaux + messageries chat.
    val SOCIAL_PACKAGES = listOf(
        "com.instagram.android", "com.instagram.lite",
        "com.instagram.barcelona",        // Threads
        "com.facebook.katana", "com.facebook.lite",
        "com.facebook.orca", "com.facebook.mlite",    // Messenger + Messenger Lite
        "com.zhiliaoapp.musically", "com.ss.android.ugc.trill",
        "com.zhiliaoapp.musically.go",    // TikTok + TikTok Lite
        "com.snapchat.android",
        "com.twitter.android", "com.twitter.android.lite",
        "com.reddit.frontpage", "com.pinterest", "com.tumblr",
        "com.linkedin.android",
        "com.discord", "com.bereal.ft",   // BeReal
        "com.google.android.youtube",
        "com.google.android.apps.youtube.music",      // YouTube Music
        "org.telegram.messenger", "org.thunderdog.challegram", // Telegram
        "com.viber.voip", "jp.naver.line.android"     // LINE
    )

    // Domaines sociaux pour le filtrage réseau.
    val SOCIAL_DOMAINS = listOf(
        "instagram.com", "cdninstagram.com", "threads.net",
        "facebook.com", "fbcdn.net", "fb.com", "messenger.com",
        "tiktok.com", "tiktokcdn.com", "tiktokv.com",
        "snapchat.com", "sc-cdn.net",
        "twitter.com", "x.com", "twimg.com",
        "reddit.com", "redd.it", "redditmedia.com",
        "pinterest.com", "pinimg.com", "tumblr.com",
        "linkedin.com",
        "discord.com", "discord.gg", "discordapp.com",
        "bereal.com",
        "youtube.com", "youtu.be", "ytimg.com", "googlevideo.com",
        "telegram.org", "t.me",
        "viber.com", "line.me"
    )

    // ── Chats IA ───────────────────────────────────────────────────────
    val AI_PACKAGES = listOf(
        "com.openai.chatgpt",
        "com.anthropic.claude",
        "com.google.android.apps.bard",               // Gemini
        "com.microsoft.copilot",
        "com.microsoft.bing",
        "ai.perplexity.app.android",
        "com.deepseek.chat",
        "xyz.grok.android", "ai.x.grok",              // Grok
        "com.jasper.ai",
        "com.character.ai",
        "ai.replika.app",
        "com.luzia.app",                  // Luzia
        "com.poe.android"                 // Poe
    )

    val AI_DOMAINS = listOf(
        "chatgpt.com", "chat.openai.com", "openai.com",
        "claude.ai", "anthropic.com",
        "gemini.google.com", "bard.google.com",
        "copilot.microsoft.com", "bing.com/chat",
        "perplexity.ai",
        "deepseek.com",
        "grok.com", "x.ai",
        "character.ai",
        "poe.com",
        "replika.com",
        "huggingface.co/chat",
        "you.com"
    )

    // Applications de messagerie SMS connues à suspendre quand le SMS
    // est bloqué.
    val SMS_PACKAGES = listOf(
        "com.google.android.apps.messaging",
        "com.android.mms",
        "com.samsung.android.messaging",
        "com.android.messaging",
        "com.textra",
        "com.moez.QKSMS"
    )

    /**
     * Applique les politiques au reçu : suspend/déverrouille les paquets
     * bloqués et synchronise la blocklist réseau.
     */
    fun apply(context: Context, policies: Map<String, Any?>) {
        // A missing or non-Boolean value, such as the string "true", counts as not blocked.
        val whatsapp = policies["whatsappBlocked"] as? Boolean ?: false
        val social = policies["socialMediaBlocked"] as? Boolean ?: false
        val ai = policies["aiChatsBlocked"] as? Boolean ?: false
        val sms = policies["smsBlocked"] as? Boolean ?: false

        // Paquets bloqués ou suspendus individuellement.
        val customSuspended = mutableListOf<String>()
        // Both fields feed the same list. Duplicates collapse once added to the set below.
        for (field in listOf("blockedPackages", "suspendedApps")) {
            (policies[field] as? List<*>)
                ?.filterIsInstance<String>()
                ?.let { customSuspended.addAll(it) }
        }

        // One-shot : adopte les suspensions legacy dans la liste gérée.
        adoptLegacySuspensions(context)

        // Adoption must run before setSuspended reads the stored set, so that legacy packages no
        // longer wanted land in its diff and get unsuspended.
        val packages = mutableSetOf<String>()
        if (whatsapp) packages.addAll(WHATSAPP_PACKAGES)
        if (social) packages.addAll(SOCIAL_PACKAGES)
        if (ai) packages.addAll(AI_PACKAGES)
        if (sms) packages.addAll(SMS_PACKAGES)
        packages.addAll(customSuspended)
        // The app itself is never suspended, even if it appears in a custom list.
        packages.remove(context.packageName)
        setSuspended(context, packages)

        // Domains come only from the category flags. SMS and custom packages add no domains.
        val domains = mutableSetOf<String>()
        if (whatsapp) domains.addAll(WHATSAPP_DOMAINS)
        if (social) domains.addAll(SOCIAL_DOMAINS)
        if (ai) domains.addAll(AI_DOMAINS)
        setBlockedDomains(context, domains)
    }

    /** Ré-applique les suspensions déjà stockées. */
    fun reapply(context: Context) {
        val stored = prefs(context).getStringSet(KEY_SUSPENDED, emptySet()) ?: emptySet()
        // With force, every stored package is suspended again. Nothing is released, because wanted
        // equals the stored set.
        setSuspended(context, stored, force = true)
    }

    fun blockedPackages(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_SUSPENDED, emptySet()) ?: emptySet()

    private fun setSuspended(context: Context, wanted: Set<String>, force: Boolean = false) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, MdmDeviceAdmin::class.java)
        // Without device owner, this returns before the stored set is written, so the next call
        // diffs against the old set.
        if (!dpm.isDeviceOwnerApp(context.packageName)) return

        val current = prefs(context).getStringSet(KEY_SUSPENDED, emptySet()) ?: emptySet()
        // For example, stored {a,b} and wanted {b,c} release {a} and suspend {c}. With force,
        // {b,c} are suspended.
        val toUnsuspend = current - wanted
        val toSuspend = if (force) wanted else wanted - current

        // Release runs before suspend. A thrown failure is only logged, and the stored set below
        // is still replaced by wanted.
        runCatching {
            if (toUnsuspend.isNotEmpty()) {
                dpm.setPackagesSuspended(admin, toUnsuspend.toTypedArray(), false)
            }
            if (toSuspend.isNotEmpty()) {
                dpm.setPackagesSuspended(admin, toSuspend.toTypedArray(), true)
            }
        }.onFailure { Log.w(TAG, "setPackagesSuspended: ${it.message}") }

        // The next diff is computed against this set.
        prefs(context).edit().putStringSet(KEY_SUSPENDED, wanted).apply()
        Log.d(TAG, "Suspended ${wanted.size} packages (released ${toUnsuspend.size})")
    }

    private fun setBlockedDomains(context: Context, wanted: Set<String>) {
        val repo = BlocklistRepository.getInstance(context)
        // Only domains that changed since the last stored set touch the repository.
        val current = prefs(context).getStringSet(KEY_DOMAINS, emptySet()) ?: emptySet()
        (current - wanted).forEach { repo.removeBlocked(it) }
        (wanted - current).forEach { repo.addBlocked(it) }
        prefs(context).edit().putStringSet(KEY_DOMAINS, wanted).apply()
    }

    /**
     * Stored in the same preferences file. Once true, adoption never runs again.
     */
    private const val KEY_LEGACY_ADOPTED = "legacy_adopted"

    /**
     * Ajoute une seule fois les paquets legacy à l'ensemble des paquets
     * suspendus enregistré, pour que le diff suivant les prenne en charge
     * (et les libère s'ils ne sont plus voulus).
     */
    private fun adoptLegacySuspensions(context: Context) {
        val p = prefs(context)
        // Déjà adopté : rien à faire.
        if (p.getBoolean(KEY_LEGACY_ADOPTED, false)) return
        // Legacy packages are added to the existing set rather than replacing it. Only those an
        // earlier version left suspended are adopted: the diff would never suspend any other.
        val existing = p.getStringSet(KEY_SUSPENDED, emptySet()) ?: emptySet()
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, MdmDeviceAdmin::class.java)
        val legacy = LEGACY_SOCIAL_PACKAGES.filter {
            runCatching { dpm.isPackageSuspended(admin, it) }.getOrDefault(false)
        }
        p.edit()
            .putStringSet(KEY_SUSPENDED, existing + legacy)
            .putBoolean(KEY_LEGACY_ADOPTED, true)
            .apply()
    }

    // Paquets de l'ancien blocage (WhatsApp + réseaux sociaux majeurs),
    // adoptés une fois dans la liste des paquets suspendus.
    private val LEGACY_SOCIAL_PACKAGES = setOf(
        "com.whatsapp",
        "com.facebook.katana",
        "com.instagram.android",
        "com.zhiliaoapp.musically",
        "com.snapchat.android",
        "com.twitter.android",
        "com.facebook.orca"
    )

    /**
     * The suspended set, the domain set and the adoption flag all live in this one private file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
