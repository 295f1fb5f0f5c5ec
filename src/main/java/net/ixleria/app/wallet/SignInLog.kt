/*
 * Reduces raw input to short log labels: a lowercase host plus up to 80 path characters for a
 * page, or up to three distinct query-stripped https URLs for a caller.
 */
package net.ixleria.app.wallet

import java.net.URI

object SignInLog {
    fun page(raw: String): String {
        val url = runCatching { URI(raw.trim()) }.getOrNull() ?: return "unknown"
        // Unparsable or relative input has no host and logs as "unknown".
        val host = url.host?.lowercase()?.trimEnd('.') ?: return "unknown"
        return host + url.path.orEmpty().take(80)
    }

    fun caller(raw: String): String {
        val urls = Regex("""https://[^\s)'"]+""").findAll(raw)
            .map { it.value.substringBefore("?").take(100) }
            .distinct()
            .take(3)
            .toList()
        return urls.joinToString(" ").ifBlank { "inline-page-script" }.take(180)
    }
}
