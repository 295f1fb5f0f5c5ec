package net.ixleria.app.wallet

import java.net.URI

/**
 * The web allow-list: which pages open inside the app, which links leave it, and which
 * subresources an allowed page may load.
 */
object OriginPolicy {
    enum class Decision { Allow, Block, External }

    /** The app's own sites and the pages its links, notifications and sign-in flows name. */
    val allowedHosts: Set<String> = setOf(
        "appsite.example", "www.appsite.example", "app.example",
        "app-site.example", "www.app-site.example", "swap-site.example", "coins.example",
        "wallet-site.example", "wallet-app.example", "app-host.example", "paylink.example",
        "www.paylink.example", "ixleria.example", "www.ixleria.example", "home.example",
        "app-home.example", "signin.example", "kestrelpay.example", "ixleria.net",
        "lumen.example", "vibeswap.co",
    )

    /** X sign-in pages, which open in the browser rather than the WebView. */
    val oauthHosts: Set<String> = setOf("x.com", "twitter.com", "api.x.com", "api.twitter.com")

    /** The theme gallery the injected gallery panel reads: its index, pack zips and thumbnails. */
    private val galleryPath = Regex("/themes\\.json|/themes/[A-Za-z0-9._-]+\\.zip|/themes/thumbs/[A-Za-z0-9._-]+\\.(png|jpg|jpeg|webp)")

    /**
     * Allow for an https page on an allowed host without user info. A top-frame link that leaves
     * the app (another https site, or a scheme [HomeLinks.leavesTheApp] names) is External;
     * everything else, including any link carrying user info, is blocked.
     */
    fun decide(url: String, mainFrame: Boolean): Decision {
        val uri = parse(url) ?: return Decision.Block
        if (uri.rawUserInfo != null) return Decision.Block
        val https = uri.scheme?.lowercase() == "https"
        if (https && hostOf(uri) in allowedHosts) return Decision.Allow
        return if (mainFrame && (https || HomeLinks.leavesTheApp(url))) Decision.External else Decision.Block
    }

    /** `https://host` (with a non-default port) for an https URL without user info, else null. */
    fun originOf(url: String?): String? {
        val uri = parse(url) ?: return null
        val host = hostOf(uri)
        if (uri.scheme?.lowercase() != "https" || uri.rawUserInfo != null || host.isNullOrEmpty()) return null
        return "https://$host" + if (uri.port == -1 || uri.port == 443) "" else ":${uri.port}"
    }

    /** The URL itself when it is a page the app may open, else null. */
    fun pageUrl(url: String?): String? = url?.trim()?.takeIf { decide(it, true) == Decision.Allow }

    /**
     * Subresources of an allowed page: anything from an allowed host, images from any https host,
     * and the theme gallery's files.
     */
    fun subresourceOk(pageHost: String?, host: String?, path: String?, accept: String?): Boolean {
        if (pageHost?.lowercase()?.trimEnd('.') !in allowedHosts) return false
        val h = host?.lowercase()?.trimEnd('.') ?: return false
        return h in allowedHosts || accept.orEmpty().startsWith("image/") ||
            ((h == "gallery.example" || h == "www.gallery.example") && galleryPath.matches(path.orEmpty()))
    }

    private fun parse(url: String?): URI? = url?.let { runCatching { URI(it.trim()) }.getOrNull() }

    private fun hostOf(uri: URI): String? = uri.host?.lowercase()?.trimEnd('.')
}
