package net.ixleria.app.wallet

import android.content.Context
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import net.ixleria.app.data.VibeNet
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local cost-basis book kept in shared preferences. Holdings, symbols, buys, receipts and
 * manual costs are stored per mint; prices are fetched from a remote pricing endpoint.
 */
class PnlBook(context: Context) {
    private val prefs =
        context.applicationContext.getSharedPreferences("vibe_pnl", Context.MODE_PRIVATE)

    // ── reads ──────────────────────────────────────────────────────────────
    fun held(): Map<String, Double> = map("held")
    fun prices(): Map<String, Double> = map("prices")
    fun symbols(): Map<String, String> =
        json("symbols").let { o -> o.keys().asSequence().associateWith { k -> o.optString(k) } }
    fun purchases(): List<Purchase> = lots("buys").map { Purchase(it.mint, it.qty, it.cost) }
    fun receipts(): List<Receipt> = lots("receipts").map {
        // A missing receipt price reads as NaN, and NaN > 0 is false, so it becomes null like a
        // zero price.
        Receipt(it.mint, it.qty, if (it.cost > 0) it.cost else null)
    }
    fun manual(): Map<String, Double> = map("manual")

    fun setManual(mint: String, cost: Double) {
        val o = json("manual").apply { put(mint, cost) }
        prefs.edit().putString("manual", o.toString()).apply()
    }

    /** Upserts the held quantity and symbol of a mint; cached prices are left as they are. */
    fun rememberHold(mint: String, symbol: String, qty: Double) {
        val h = json("held").apply { put(mint, qty) }
        val s = json("symbols").apply { put(mint, symbol) }
        prefs.edit().putString("held", h.toString()).putString("symbols", s.toString()).apply()
    }

    /** Records a buy of `qty` of `mint` for `costUsd`. */
    fun rememberBuy(mint: String, qty: Double, costUsd: Double) {
        val o = json("buys")
        val arr = o.optJSONArray(mint) ?: JSONArray()
        // Each call appends a new lot. Repeated buys of a mint accumulate rather than replace.
        arr.put(JSONObject().put("q", qty).put("c", costUsd)); o.put(mint, arr)
        prefs.edit().putString("buys", o.toString()).apply()
    }

    /** Records a sent SOL buy of [mint]: the [quote]'s tokens for [sol] SOL at the current SOL price. Network — call off main. */
    fun rememberSwap(mint: String, quote: VibeNet.Quote, sol: Double) {
        val tokens = tokensBought(mint, quote) ?: return
        val solUsd = runCatching { VibeNet.solUsd() }.getOrNull() ?: return
        rememberBuy(mint, tokens, sol * solUsd)
    }

    /** The [quote]'s raw tokens read with [mint]'s own decimals, or null when the mint is not found. Network — call off main. */
    fun tokensBought(mint: String, quote: VibeNet.Quote): Double? {
        val decimals = runCatching { VibeNet.searchTokens(mint) }.getOrNull()?.firstOrNull { it.mint == mint }?.decimals ?: return null
        return VibeNet.formatRaw(quote.outAmount, decimals).toDouble()
    }

    /** Refresh cached prices for currently-held mints. Network — call off main. */
    fun refreshPrices() {
        val held = held()
        val p = json("prices")
        for (mint in held.keys) {
            // A failed fetch keeps the previously cached price. Prices of mints no longer held are
            // never removed.
            val price = fetchPrice(mint) ?: continue
            p.put(mint, price)
        }
        prefs.edit().putString("prices", p.toString()).apply()
    }

    /**
     * Any network or parse exception yields null.
     */
    private fun fetchPrice(mint: String): Double? = runCatching {
        val conn = URL("https://prices.example/api/coin/token-ih.php?ca=$mint")
            .openConnection() as HttpURLConnection
        // Fetches run one mint at a time, so each slow mint can add up to 16 seconds.
        conn.connectTimeout = 8000; conn.readTimeout = 8000
        val body = InputStreamReader(conn.inputStream, Charsets.UTF_8).buffered().readText()
        val price = JSONObject(body).optDouble("price")
        // A missing price reads as NaN and fails this check, as do zero and negative prices.
        if (price > 0) price else null
    }.getOrNull()

    // ── storage helpers ────────────────────────────────────────────────────
    private fun map(key: String): Map<String, Double> {
        val o = json(key)
        return o.keys().asSequence().associateWith { k -> o.optDouble(k) }
    }
    /**
     * A missing or unparsable value reads as an empty object, so reads never throw.
     */
    private fun json(key: String) = runCatching { JSONObject(prefs.getString(key, "{}")) }.getOrDefault(JSONObject())
    private fun lots(key: String): List<Lot> {
        val o = json(key); val out = mutableListOf<Lot>()
        for (mint in o.keys()) {
            val arr = o.optJSONArray(mint) ?: continue
            for (i in 0 until arr.length()) {
                val l = arr.optJSONObject(i) ?: continue
                // Missing q or c become NaN, which later positive-only filters drop.
                out.add(Lot(mint, l.optDouble("q"), l.optDouble("c")))
            }
        }
        return out
    }
    private data class Lot(val mint: String, val qty: Double, val cost: Double)
}
