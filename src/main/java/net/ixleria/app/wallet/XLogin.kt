package net.ixleria.app.wallet

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import java.net.URI
import java.net.URLDecoder

/** X sign-in helpers: routing decisions for the WebView, OAuth callback matching and the browser launch. */
object XLogin {
    /** Result of a completed OAuth attempt, read from the callback URL's query. */
    data class Result(val ok: Boolean, val ticket: String, val reason: String)

    /** Derive the WebView User-Agent from the stock one: clean it up, collapse repeated spaces, then append our own tag unless it is already present. */
    fun userAgent(stock: String, version: String): String {
        val cleaned = stock
            .replace("; wv", "")
            .replace(" )", ")")
            .replace(Regex("Version/[0-9.]+"), "")
            .replace(Regex(" {2,}"), " ")
            .trim()
        val tag = "IxleRiaAndroid/$version"
        return if (cleaned.contains("IxleRiaAndroid/")) cleaned else "$cleaned $tag"
    }

    /** True when the URL should be opened in a browser: any OAuth host, or the sign-in start path on an allowed host. Fails closed on a malformed URL. */
    fun opensInBrowser(raw: String?): Boolean {
        val uri = parse(raw) ?: return false
        val host = uri.host?.lowercase()?.trimEnd('.') ?: ""
        val path = uri.path ?: ""
        return host in OriginPolicy.oauthHosts ||
            (host in OriginPolicy.allowedHosts && path.startsWith("/api/auth/x/start"))
    }

    /** True when the URL is the sign-in callback path on an allowed host. Fails closed otherwise. */
    fun isCallback(raw: String?): Boolean {
        val uri = parse(raw) ?: return false
        val host = uri.host?.lowercase()?.trimEnd('.') ?: ""
        if (host !in OriginPolicy.allowedHosts) return false
        val path = uri.path ?: ""
        return path.startsWith("/api/auth/x/callback")
    }

    /** Read the sign-in result from a callback URL's query. Returns `null` when the URL carries no `xauth` parameter, or reports success without a ticket. */
    fun resultOf(raw: String?): Result? {
        val uri = parse(raw) ?: return null
        val q = queryMap(uri.rawQuery)
        val ok = q["xauth"] ?: return null
        return when {
            ok == "ok" -> q["ticket"].orEmpty().takeIf { it.isNotEmpty() }?.let { Result(true, it, "") }
            else -> Result(false, "", q["reason"].orEmpty().ifBlank { "error" })
        }
    }

    /** Open the URL with a VIEW intent in a new task, as a Custom Tab when some activity resolves it, otherwise as a plain VIEW. Returns false when nothing could be started. */
    fun launch(context: Context, url: String): Boolean {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val tab = Intent(view)
        tab.putExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, CustomTabsIntent.SHOW_PAGE_TITLE)
        tab.putExtra(CustomTabsIntent.EXTRA_SHARE_STATE, CustomTabsIntent.SHARE_STATE_DEFAULT)
        val target = if (context.packageManager.resolveActivity(tab, 0) != null) tab else view
        return try { context.startActivity(target); true } catch (_: Exception) { false }
    }

    private fun parse(raw: String?): URI? {
        if (raw.isNullOrBlank()) return null
        return try { URI(raw.trim()) } catch (_: Exception) { null }
    }

    /** Split a raw query into a map, percent-decoding each side. Each pair is split at most once, so the value keeps any later separator; pairs with a blank key are dropped and `toMap` keeps the last duplicate. */
    private fun queryMap(raw: String?): Map<String, String> {
        if (raw.isNullOrBlank()) return emptyMap()
        return raw.split('&').mapNotNull { pair ->
            val kv = pair.split('=', limit = 2)
            val k = decode(kv[0])
            if (k.isBlank()) null else k to decode(kv.getOrElse(1) { "" })
        }.toMap()
    }

    private fun decode(v: String) = try {
        URLDecoder.decode(v, "UTF-8")
    } catch (_: Exception) { v }
}
