/*
 * Turns JSON from a fixed set of hosts into small value types for the wallet's screens and its
 * swap flow. Every public call goes through getObject, getArray or postObject and then http, which
 * checks the host, sends the request and throws on any non-2xx status, so callers get either
 * parsed JSON or an exception. The feed readers use the lenient opt getters, so absent fields
 * become blanks, zeros or "—" instead of errors, and most lists are capped in length. The swap
 * path runs in order: searchTokens yields Picks, quote converts a decimal amount to base units and
 * fetches a route, and swapTransaction sends that quote's raw JSON back for a transaction string.
 * Nothing is cached, so each call blocks on fresh network requests.
 */
package net.ixleria.app.data

import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import net.ixleria.app.wallet.Safety
import net.ixleria.app.wallet.SwapFee
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Live data from the app's feed host (sentiment, prices, signals, news, listings, token
// profiles, candles, ratings), plus Jupiter token search, quotes and swap transactions.
object VibeNet {
    data class Mood(val score: String, val label: String, val updated: String)
    /**
     * change1h is null when the feed entry has no "ch1" key.
     */
    data class Px(val usd: Double, val change1h: Double?)
    data class SignalCall(val symbol: String, val name: String, val mint: String, val tier: String, val status: String, val calledAt: String, val mcapAtCall: String, val peakGain: String, val note: String)
    data class NewsItem(val title: String, val body: String, val at: String, val mint: String)
    data class Listing(val symbol: String, val name: String, val mint: String, val blurb: String)
    /**
     * The last four fields default to "—" or true, so a profile can be built from the basic fields
     * alone.
     */
    data class TokenProfile(
        val mint: String,
        val name: String,
        val symbol: String,
        val price: String,
        val mcap: String,
        val change24: String,
        val about: String,
        val socials: List<String>,
        val liquidity: String = "—",
        val volume24: String = "—",
        val holders: String = "—",
        val listed: Boolean = true,
    )
    data class Pick(val mint: String, val symbol: String, val name: String, val decimals: Int)
    /**
     * raw keeps the whole quote response, because swapTransaction reads the mints, inAmount and
     * slippageBps from it and sends it back in the swap body.
     */
    data class Quote(val raw: JSONObject, val outAmount: String, val outText: String, val impact: String, val route: String)
    data class Candle(val close: Double)
    data class Rating(val grade: String, val score: String, val summary: String)

    /**
     * priceBook stores the feed's top-level sol_usd value under this key.
     */
    const val SOL = "So11111111111111111111111111111111111111112"
    const val USDC = "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v"

    fun mood(): Mood = getObject("https://appfeed.example/data/sentiment.json").let {
        Mood(it.optDouble("score").toString(), it.optString("label").ifBlank { "unknown" }, it.optString("updated_at"))
    }

    /**
     * Returns null only when the key is absent; a present but non-numeric value reads as NaN.
     */
    fun solUsd(): Double? = getObject("https://appfeed.example/data/prices.json")
        .takeIf { it.has("sol_usd") }
        ?.optDouble("sol_usd")

    /**
     * Downloads the whole price book on every call, so callers needing several prices should call
     * priceBook once.
     */
    fun priceUsd(mint: String): Double? = priceBook()[mint]?.usd

    fun priceBook(): Map<String, Px> {
        val root = getObject("https://appfeed.example/data/prices.json")
        // With no "prices" object the result is empty, even if sol_usd is present.
        val prices = root.optJSONObject("prices") ?: return emptyMap()
        val out = linkedMapOf<String, Px>()
        // The SOL entry is inserted first; a "prices" entry keyed by the same mint later
        // overwrites it.
        root.takeIf { it.has("sol_usd") }?.optDouble("sol_usd")?.let { out[SOL] = Px(it, null) }
        val keys = prices.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val item = prices.optJSONObject(k) ?: continue
            // Entries without "p" are left out, so priceUsd returns null for them.
            if (!item.has("p")) continue
            out[k] = Px(item.optDouble("p"), if (item.has("ch1")) item.optDouble("ch1") else null)
        }
        return out
    }

    fun signals(): List<SignalCall> {
        val calls = getObject("https://appfeed.example/data/signal-feed.json").optJSONArray("calls") ?: JSONArray()
        return buildList {
            // Only the first 40 calls are read.
            for (i in 0 until minOf(calls.length(), 40)) {
                calls.getJSONObject(i).apply {
                    add(
                        SignalCall(
                            optString("symbol"),
                            optString("name"),
                            optString("mint"),
                            optString("tier"),
                            optString("status"),
                            optString("called_at"),
                            money(optDouble("mcap_at_call")),
                            if (has("peak_gain_pct")) "${optDouble("peak_gain_pct")}%" else "—",
                            optString("watch_zone").ifBlank { optString("risks") },
                        ),
                    )
                }
            }
        }
    }

    fun news(): List<NewsItem> {
        val items = getObject("https://appfeed.example/data/news.json").optJSONArray("items") ?: JSONArray()
        return buildList {
            for (i in 0 until minOf(items.length(), 40)) {
                items.getJSONObject(i).apply {
                    add(NewsItem(optString("title"), optString("body"), optString("at"), optString("mint")))
                }
            }
        }
    }

    fun listings(): List<Listing> {
        val items = getObject("https://appfeed.example/data/listings.json").optJSONArray("listings") ?: JSONArray()
        return buildList {
            // Listings are capped at 20.
            for (i in 0 until minOf(items.length(), 20)) {
                items.getJSONObject(i).apply {
                    add(Listing(optString("symbol"), optString("name"), optString("mint"), optString("blurb")))
                }
            }
        }
    }

    fun token(mint: String): TokenProfile? {
        val t = getObject("https://appfeed.example/api/coin/token-ih.php?ca=${enc(mint)}")
        // A missing "found" flag reads as false, so the token is treated as unknown and null is
        // returned.
        if (!t.optBoolean("found")) return null
        val chg = t.optJSONObject("chg")
        val vol = t.optJSONObject("vol")
        val socials = buildList {
            val arr = t.optJSONArray("socials")
            if (arr != null) for (i in 0 until arr.length()) {
                val row = arr.optJSONObject(i) ?: continue
                val type = row.optString("type")
                val url = row.optString("url")
                // Each social becomes one line, type and url joined by two spaces; rows with a
                // blank url are skipped.
                if (url.isNotBlank()) add("$type  $url")
            }
        }
        return TokenProfile(
            mint = t.optString("ca", mint),
            name = t.optString("name"),
            symbol = t.optString("symbol"),
            price = t.optDouble("price").toString(),
            mcap = money(t.optDouble("mcap")),
            change24 = if (chg != null && chg.has("h24")) "${chg.optDouble("h24")}%" else "—",
            about = t.optString("desc"),
            socials = socials,
            liquidity = money(t.optDouble("liq")),
            volume24 = money(vol?.optDouble("h24") ?: 0.0),
            holders = if (t.has("holders") && !t.isNull("holders")) t.get("holders").toString() else "—",
            listed = true,
        )
    }

    fun candles(mint: String, tf: String = "1h"): List<Candle> {
        val c = getObject("https://appfeed.example/api/coin/ohlcv-ih.php?ca=${enc(mint)}&tf=${enc(tf)}")
            .optJSONArray("c") ?: return emptyList()
        return buildList {
            // Keeps at most the last 48 rows: with 100 rows the loop reads indices 52 to 99.
            for (i in maxOf(c.length() - 48, 0) until c.length()) {
                val row = c.optJSONArray(i) ?: continue
                // A row needs at least five elements, because element 4 is taken as the close.
                if (row.length() <= 4) continue
                add(Candle(row.optDouble(4)))
            }
        }
    }

    fun safetyFacts(mint: String): Safety.Facts {
        // Each lookup is wrapped separately, so a failed rating or token request gives a null
        // score or off authorities and null liquidity instead of throwing.
        val score = runCatching { rating(mint)?.score?.toIntOrNull() }.getOrNull()
        val token = runCatching { getObject("https://appfeed.example/api/coin/token-ih.php?ca=${enc(mint)}") }.getOrNull()
        val freezeOn = token?.authorityOn("freeze_authority", "freezeAuthority", "freeze") ?: false
        val mintOn = token?.authorityOn("mint_authority", "mintAuthority", "mint_auth") ?: false
        // Unlike liquidityUsd, zero and negative values pass through here; only NaN is dropped.
        val liquidityUsd = token?.takeIf { it.has("liq") && !it.isNull("liq") }
            ?.optDouble("liq")?.takeIf { !it.isNaN() }
        return Safety.Facts(
            score,
            freezeOn,
            mintOn,
            liquidityUsd,
        )
    }

    // An authority key counts as set when it holds a non-blank string other than "null"
    // or a non-empty object; missing, null and any other value read as off.
    private fun JSONObject.authorityOn(vararg keys: String): Boolean = keys.any { key ->
        if (!has(key) || isNull(key)) return@any false
        when (val v = opt(key)) {
            is String -> v.isNotBlank() && v != "null"
            is JSONObject -> v.length() > 0
            else -> false
        }
    }

    // Pool liquidity in USD, or null when it is missing, not a number or not positive.
    fun liquidityUsd(mint: String): Double? {
        val token = getObject("https://appfeed.example/api/coin/token-ih.php?ca=${enc(mint)}")
        return token.takeIf { it.has("liq") && !it.isNull("liq") }
            ?.optDouble("liq", Double.NaN)?.takeIf { !it.isNaN() && it > 0 }
    }

    fun rating(mint: String): Rating? {
        // A missing "n" reads as 0, so the score text becomes "0" rather than empty.
        val r = getObject("https://appfeed.example/api/rating.php?mint=${enc(mint)}").optJSONObject("r") ?: return null
        return Rating(r.optString("g"), r.optInt("n").toString(), r.optString("v"))
    }

    @Throws(IOException::class, JSONException::class)
    fun searchTokens(query: String): List<Pick> {
        val arr = getArray("https://lite-api.jup.ag/tokens/v2/search?query=${enc(query)}")
        return buildList {
            // The cap of 20 applies before blank ids are filtered out, so fewer than 20 picks can
            // come back.
            for (i in 0 until minOf(arr.length(), 20)) {
                val t = arr.optJSONObject(i) ?: continue
                add(Pick(t.optString("id"), t.optString("symbol"), t.optString("name"), t.optInt("decimals")))
            }
        }.filter { it.mint.isNotBlank() }
    }

    fun quote(input: Pick, output: Pick, amountText: String, slippageBps: Int): Quote {
        // Throws for non-numeric text or an amount that rounds down to zero base units.
        val raw = rawAmount(amountText, input.decimals)
        val url = SwapFee.quoteUrl(enc(input.mint), enc(output.mint), raw, slippageBps)
        val json = getObject(url)
        val outAmount = json.optString("outAmount")
        // A response without outAmount means no route; the host's error text is used when it has
        // one.
        if (outAmount.isBlank()) throw IllegalStateException(json.optString("error").ifBlank { "No route for this pair." })
        val route = buildList {
            val plan = json.optJSONArray("routePlan")
            if (plan != null) for (i in 0 until plan.length()) {
                val label = plan.optJSONObject(i)?.optJSONObject("swapInfo")?.optString("label").orEmpty()
                if (label.isNotBlank()) add(label)
            }
        }.joinToString(" → ").ifBlank { "Jupiter" }
        return Quote(json, outAmount, formatRaw(outAmount, output.decimals), json.optString("priceImpactPct").ifBlank { "—" }, route)
    }

    fun swapTransaction(quote: Quote, user: String): String {
        // Try the order endpoint first; on failure or an empty transaction, fall back to
        // Jupiter's swap API.
        runCatching {
            val ordered = getObject(
                SwapFee.orderUrl(
                    enc(quote.raw.optString("inputMint")),
                    enc(quote.raw.optString("outputMint")),
                    quote.raw.optString("inAmount"),
                    enc(user),
                    quote.raw.optInt("slippageBps", 50),
                ),
            )
            val tx = ordered.optString("transaction")
            // runCatching is inline, so this return leaves swapTransaction directly; any exception
            // from the order request is swallowed and control reaches the fallback.
            if (tx.isNotBlank()) return tx
        }
        // The fallback posts the quote JSON and user through SwapFee.swapBody.
        val result = postObject("https://lite-api.jup.ag/swap/v1/swap", SwapFee.swapBody(quote.raw, user))
        return result.optString("swapTransaction").ifBlank {
            throw IllegalStateException(result.optString("error").ifBlank { "Jupiter did not return a transaction." })
        }
    }

    fun rawAmount(text: String, decimals: Int): String {
        // Moves the decimal point and drops leftover fractions: "1.5" with 6 decimals gives
        // 1500000, and "0.0000001" with 6 gives 0, which is rejected below.
        val amount = BigDecimal(text.trim()).movePointRight(decimals).setScale(0, RoundingMode.DOWN)
        if (amount.signum() <= 0) throw IllegalStateException("Enter an amount greater than zero.")
        return amount.toPlainString()
    }

    /**
     * The inverse of rawAmount: "1500000" with 6 decimals gives "1.5", with trailing zeros removed
     * and no exponent.
     */
    fun formatRaw(raw: String, decimals: Int): String =
        BigDecimal(raw).movePointLeft(decimals).stripTrailingZeros().toPlainString()

    /**
     * Compact USD text: 2500000 gives "$2.50M", 12345 gives "$12K", 999 gives "$999", and zero or
     * less gives "—".
     */
    private fun money(value: Double): String = when {
        value <= 0 -> "—"
        value >= 1_000_000_000 -> "$%.2fB".format(value / 1_000_000_000)
        value >= 1_000_000 -> "$%.2fM".format(value / 1_000_000)
        value >= 1_000 -> "$%.0fK".format(value / 1_000)
        else -> "$%.0f".format(value)
    }

    /**
     * Query values are form-encoded as UTF-8, so spaces become "+".
     */
    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")
    private fun getObject(url: String) = JSONObject(http(url, null))

    @Throws(IOException::class, JSONException::class)
    private fun getArray(url: String) = JSONArray(http(url, null))
    private fun postObject(url: String, body: JSONObject) = JSONObject(http(url, body.toString()))

    @Throws(IOException::class)
    private fun http(url: String, body: String?): String {
        // Only the feed host and the Jupiter hosts may be reached.
        val host = URL(url).host
        // require throws IllegalArgumentException before any connection is opened.
        require(host == "appfeed.example" || host == "lite-api.jup.ag" || host == "api.jup.ag") { "Blocked host" }
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            // Redirects are not followed, so a 3xx response fails the status check below.
            instanceFollowRedirects = false
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            if (body != null) {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
            }
        }
        // The JSON body is written as UTF-8 bytes, and the stream is closed before the status is
        // read.
        if (body != null) connection.outputStream.use { it.write(body.toByteArray()) }
        val code = connection.responseCode
        // errorStream can be null, in which case the text becomes empty.
        val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
            ?.use { it.bufferedReader().readText() }.orEmpty()
        // Non-2xx responses throw with up to 180 characters of the response body, or "Request
        // failed (code)" when the body is blank.
        if (code !in 200..299) throw IllegalStateException(text.take(180).ifBlank { "Request failed ($code)" })
        return text
    }
}
