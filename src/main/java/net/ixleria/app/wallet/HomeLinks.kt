package net.ixleria.app.wallet

import java.net.URI
import java.net.URLDecoder

/**
 * Where a link in the dApp is allowed to take you, and how links to the
 * site's own pages are turned into their in-app form.
 */
object HomeLinks {

    private val explorers = listOf(
        "solscan.io",
        "dexscreener.com",
        "birdeye.so",
        "birdeye.com",
    )

    /** Hosts whose links are treated as leaving the app. */
    private val outside = listOf("x.com", "twitter.com", "t.me", "telegram.me", "telegram.org", "telegram.dog")

    fun blockedExplorer(raw: String): Boolean {
        val host = hostOf(raw) ?: return false
        return explorers.any { host == it || host.endsWith(".$it") }
    }

    /**
     * True for links that leave the app: the listed schemes (including a link
     * with no scheme at all) and any host in [outside] or below it.
     */
    fun leavesTheApp(raw: String): Boolean {
        val trimmed = raw.trim()
        val scheme = trimmed.substringBefore(':', "").lowercase()
        if (scheme in setOf("", "twitter", "intent")) return true
        val host = hostOf(trimmed) ?: return false
        return outside.any { host == it || host.endsWith(".$it") }
    }

    /** The Vibe Check page for [mint], or the bare page when [mint] is blank. */
    fun vibeCheckPage(mint: String): String {
        val clean = mint.trim()
        return if (clean.isEmpty()) "https://appsite.example/vibecheck.html?app=1"
        else "https://appsite.example/vibecheck.html?ca=$clean&app=1"
    }

    /**
     * Turns links to public pages of the site into the in-app page that shows
     * the same thing. Keyed on path and query, not just host.
     */
    fun rewrite(raw: String): String {
        val uri = runCatching { URI(raw.trim()) }.getOrNull() ?: return raw
        val host = uri.host?.lowercase()?.trimEnd('.') ?: return raw
        if (host != "appsite.example" && host != "www.appsite.example") return raw
        val path = (uri.path ?: "").lowercase()
        val ca = query(uri.rawQuery, "ca") ?: query(uri.rawQuery, "mint")
        val base = "https://$host"
        return when {
            path.endsWith("/token.html") || path == "/token" ->
                if (ca.isNullOrBlank()) raw else "$base/coin.html?ca=$ca&app=1"
            path.contains("insights") && query(uri.rawQuery, "tab") == "check" ->
                if (ca.isNullOrBlank()) "$base/vibecheck.html?app=1"
                else "$base/vibecheck.html?ca=$ca&app=1"
            path.endsWith("/rating.php") -> {
                if (ca.isNullOrBlank()) "$base/vibecheck.html?app=1"
                else "$base/vibecheck.html?ca=$ca&app=1"
            }
            else -> raw
        }
    }

    /** Which dock tab should own this navigation, judged by the URL path. */
    fun dockLabel(url: String?): String {
        val path = runCatching { URI(url?.trim().orEmpty()).path }.getOrNull()?.lowercase().orEmpty()
        return when {
            path.contains("wallet") -> "Wallet"
            path.contains("swap") -> "Swap"
            path.contains("insight") || path.contains("vibecheck") || path.contains("check") -> "Insights"
            path.contains("signal") -> "Signal"
            else -> "Home"
        }
    }

    /** True only for the site's front page: an empty path, or /index.html. */
    fun homeRoot(url: String?): Boolean {
        val uri = runCatching { URI(url?.trim().orEmpty()) }.getOrNull() ?: return false
        val host = uri.host?.lowercase()?.trimEnd('.') ?: return false
        if (host != "appsite.example" && host != "www.appsite.example") return false
        val path = (uri.path ?: "").trimEnd('/')
        return path.isEmpty() || path == "/index.html"
    }

    private fun hostOf(raw: String): String? =
        runCatching { URI(raw.trim()).host?.lowercase()?.trimEnd('.') }.getOrNull()

    private fun query(raw: String?, name: String): String? {
        if (raw.isNullOrBlank()) return null
        val hit = Regex("(?:^|&)" + Regex.escape(name) + "=([^&]*)").find(raw) ?: return null
        val value = hit.groupValues[1]
        return runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)
    }

    /** The mint on one of the site's token or coin URLs, or null if there isn't one. */
    fun tokenMint(raw: String): String? {
        val uri = runCatching { URI(raw.trim()) }.getOrNull() ?: return null
        val host = uri.host?.lowercase()?.trimEnd('.') ?: return null
        if (host != "appsite.example" && host != "www.appsite.example") return null
        val path = (uri.path ?: "").lowercase()
        if (!path.contains("coin") && !path.contains("token")) return null
        return Regex("(?:^|&)(?:ca|mint)=([1-9A-HJ-NP-Za-km-z]{32,44})").find(uri.rawQuery.orEmpty())?.groupValues?.get(1)
    }
}
