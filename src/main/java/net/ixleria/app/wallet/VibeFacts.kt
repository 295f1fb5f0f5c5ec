/*
 * Builds a token summary card for a mint address by chaining blocking HTTP lookups: token details,
 * a fallback pair lookup when no name comes back, a rating, then price candles. Each response goes
 * through its own parser that turns it into plain text lines, and lookup merges the results into
 * one TokenCard's body, score and warning. Any network or parse failure becomes an empty string or
 * a default card instead of an exception, so lookup always returns a card.
 */
package net.ixleria.app.wallet

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object VibeFacts {

    /**
     * Makes up to four sequential requests. The rating and candle calls use the card's mint when
     * one was parsed and fall back to the trimmed query otherwise. For example, a body of "Price
     * 1.2" and a chart line of "Latest candle close 1.3" merge to two lines. If both are blank,
     * the body is empty.
     */
    fun lookup(query: String): TokenCard {
        val mint = query.trim()
        val info = get("https://coinfacts.example/api/coin/token-ih.php?ca=${enc(mint)}")
        val base = info?.let(::parseToken) ?: TokenCard()
        // A blank name means the details call failed or had no match, so the pair lookup is tried
        // instead.
        val card = if (base.name.isBlank()) silentName(mint) else base
        val rate = get("https://coinfacts.example/api/rating.php?mint=${enc(card.mint.ifBlank { mint })}")
        val score = rate?.let(::parseRating) ?: ("" to "")
        val chart = get("https://coinfacts.example/api/coin/ohlcv-ih.php?ca=${enc(card.mint.ifBlank { mint })}")
            ?.let(::spark)
            .orEmpty()
        // Filtering blanks first keeps the joined body free of stray leading or trailing newlines.
        return card.copy(body = listOf(card.body, chart).filter { it.isNotBlank() }.joinToString("\n"))
            .copy(score = score.first, warnings = score.second)
    }

    /**
     * The response counts as a match if either "found" or "ok" is true. Missing numbers read as
     * NaN and fail the positive check, so they drop out. Market cap and liquidity are truncated,
     * so 1234.9 becomes "Market cap 1234". Only the first website and the first social link are
     * shown.
     */
    fun parseToken(raw: String): TokenCard {
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return TokenCard()
        if (!o.optBoolean("found") && !o.optBoolean("ok")) return TokenCard()
        val social = o.optJSONArray("socials")
        val web = o.optJSONArray("websites")
        val lines = listOf(
            o.optString("desc").takeIf { it.isNotBlank() },
            o.optDouble("price").takeIf { it > 0 }?.let { "Price $it" },
            o.optDouble("mcap").takeIf { it > 0 }?.let { "Market cap ${it.toLong()}" },
            o.optDouble("liq").takeIf { it > 0 }?.let { "Liquidity ${it.toLong()}" },
            o.optString("supply").takeIf { it.isNotBlank() }?.let { "Supply $it" },
            web?.optString(0)?.takeIf { it.isNotBlank() }?.let { "Site $it" },
            social?.optString(0)?.takeIf { it.isNotBlank() }?.let { "Social $it" }
        ).filterNotNull()
        return TokenCard(
            mint = o.optString("ca"),
            name = o.optString("name"),
            symbol = o.optString("symbol"),
            body = lines.joinToString("\n")
        )
    }

    /**
     * Returns the score text first and the warning text second. A grade "B" with n = 72 gives
     * "Vibe Check B 72". The warning is "v" followed by each non-blank flag on its own line. If
     * "r" is missing, both parts are empty.
     */
    fun parseRating(raw: String): Pair<String, String> {
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return "" to ""
        val r = o.optJSONObject("r") ?: return "" to ""
        val score = listOf(
            r.optString("g"),
            r.optInt("n").takeIf { it > 0 }?.toString()
        ).filter { !it.isNullOrBlank() }.joinToString(" ")
        val arr = r.optJSONArray("fl")
        val flags = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            arr?.optString(i)?.takeIf { it.isNotBlank() }
        }
        return (if (score.isBlank()) "" else "Vibe Check $score") to listOf(r.optString("v"), flags.joinToString("\n"))
            .filter { it.isNotBlank() }
            .joinToString("\n")
    }

    /**
     * Reads index 4 of the last row in "c" as the close. Fewer than two rows, or a close that is
     * not positive, gives an empty string.
     */
    fun spark(raw: String): String {
        val arr = runCatching { JSONObject(raw).optJSONArray("c") }.getOrNull() ?: return ""
        if (arr.length() < 2) return ""
        val last = arr.optJSONArray(arr.length() - 1) ?: return ""
        val close = last.optDouble(4)
        return if (close > 0) "Latest candle close $close" else ""
    }

    /**
     * Takes the base token of the first pair returned. Any failure returns a card holding only the
     * mint, so its name stays blank.
     */
    private fun silentName(mint: String): TokenCard {
        val raw = get("https://api.dexscreener.com/latest/dex/tokens/${enc(mint)}") ?: return TokenCard(mint = mint)
        val pair = runCatching { JSONObject(raw).optJSONArray("pairs")?.optJSONObject(0) }.getOrNull()
            ?: return TokenCard(mint = mint)
        val token = pair.optJSONObject("baseToken") ?: return TokenCard(mint = mint)
        return TokenCard(
            mint = mint,
            name = token.optString("name"),
            symbol = token.optString("symbol"),
            body = "Price ${pair.optString("priceUsd")}"
        )
    }

    /**
     * Returns the body only for a 2xx status. Any other status, an 8-second connect or read
     * timeout, or any thrown error gives null.
     */
    private fun get(url: String): String? = runCatching {
        URL(url).openConnection().run {
            this as HttpURLConnection
            connectTimeout = 8000
            readTimeout = 8000
            if (responseCode !in 200..299) return@runCatching null
            inputStream.bufferedReader().readText()
        }
    }.getOrNull()

    /**
     * Uses form encoding, so a space becomes "+".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
