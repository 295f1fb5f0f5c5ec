/*
 * Stores a CopyConfig as one JSON string under a single key in its own private SharedPreferences
 * file, and rebuilds it on read. write turns settings, today's spend, open positions, recent
 * events and seen call ids into one JSON object. read parses that object back. Missing fields fall
 * back to defaults, and a fresh CopyConfig is returned when nothing has been stored yet.
 */
package net.ixleria.app.wallet

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/** Persists copy mode settings + ledger (separate file, one JSON blob). */
class CopyBook(context: Context) {
    private val prefs = context.getSharedPreferences("vibe_copy", Context.MODE_PRIVATE)

    /**
     * Returns a default CopyConfig if the key was never written. If the stored string is not valid
     * JSON, JSONObject throws, and nothing here catches that exception.
     */
    fun read(): CopyConfig {
        val raw = prefs.getString(KEY, null) ?: return CopyConfig()
        return decode(raw)
    }

    /**
     * Each call replaces the whole blob. apply() updates the in-memory preferences at once and
     * writes to disk in the background, so the next read sees the new value.
     */
    fun write(config: CopyConfig) {
        prefs.edit().putString(KEY, encode(config)).apply()
    }

    private fun encode(c: CopyConfig): String {
        val positions = JSONArray()
        c.positions.forEach {
            positions.put(
                JSONObject()
                    .put("mint", it.mint)
                    .put("symbol", it.symbol)
                    .put("callId", it.callId)
                    .put("solIn", it.solIn)
                    .put("tokens", it.tokens)
                    .put("entryUsd", it.entryUsd)
                    .put("at", it.at),
            )
        }
        val events = JSONArray()
        // Only the first 80 events in the list are saved, so any beyond that are gone after the
        // next read.
        c.events.take(80).forEach {
            events.put(
                JSONObject()
                    .put("at", it.at)
                    .put("symbol", it.symbol)
                    .put("mint", it.mint)
                    .put("kind", it.kind)
                    .put("sol", it.sol)
                    .put("note", it.note),
            )
        }
        // A null take-profit or stop-loss is written as an explicit JSON null, so the isNull
        // checks in decode turn it back into null instead of a number.
        return JSONObject()
            .put("armedUntil", c.armedUntil)
            .put("buySol", c.buySol)
            .put("maxDaySol", c.maxDaySol)
            .put("maxExposureSol", c.maxExposureSol)
            .put("minScore", c.minScore)
            .put("slippageBps", c.slippageBps)
            .put("takeProfitPct", c.takeProfitPct ?: JSONObject.NULL)
            .put("stopLossPct", c.stopLossPct ?: JSONObject.NULL)
            .put("disclosure", c.disclosure)
            .put("dayKey", c.dayKey)
            .put("spentToday", c.spentToday)
            .put("callIds", JSONArray(c.callIds.toList()))
            .put("positions", positions)
            .put("events", events)
            .toString()
    }

    private fun decode(raw: String): CopyConfig {
        val o = JSONObject(raw)
        // Absent arrays become empty ones, so the list builders below produce empty collections
        // instead of failing.
        val positions = o.optJSONArray("positions") ?: JSONArray()
        val events = o.optJSONArray("events") ?: JSONArray()
        // Call ids are read back as strings. Blank entries are dropped and duplicates merge in the
        // set.
        val callIds = o.optJSONArray("callIds") ?: JSONArray()
        // Missing settings fall back to the same defaults as CopyConfig, e.g. no buySol key gives
        // 0.05. A missing armedUntil gives 0, and a missing spentToday gives NaN because optDouble
        // has no fallback there.
        return CopyConfig(
            armedUntil = o.optLong("armedUntil"),
            buySol = o.optDouble("buySol", 0.05),
            maxDaySol = o.optDouble("maxDaySol", 0.2),
            maxExposureSol = o.optDouble("maxExposureSol", 0.5),
            minScore = o.optInt("minScore", 70),
            slippageBps = o.optInt("slippageBps", 100),
            takeProfitPct = if (o.isNull("takeProfitPct")) null else o.optDouble("takeProfitPct"),
            stopLossPct = if (o.isNull("stopLossPct")) null else o.optDouble("stopLossPct"),
            disclosure = o.optBoolean("disclosure"),
            dayKey = o.optString("dayKey"),
            spentToday = o.optDouble("spentToday"),
            positions = (0 until positions.length()).mapNotNull { i ->
                val p = positions.optJSONObject(i) ?: return@mapNotNull null
                // Array entries that are not JSON objects were already skipped. Missing strings
                // here become empty, missing numbers become NaN, and a missing at becomes 0.
                CopyPosition(
                    p.optString("mint"), p.optString("symbol"), p.optString("callId"),
                    p.optDouble("solIn"), p.optDouble("tokens"),
                    p.optDouble("entryUsd"), p.optLong("at"),
                )
            },
            events = (0 until events.length()).mapNotNull { i ->
                val e = events.optJSONObject(i) ?: return@mapNotNull null
                CopyEvent(
                    e.optLong("at"), e.optString("symbol"), e.optString("mint"),
                    e.optString("kind"), e.optDouble("sol"), e.optString("note"),
                )
            },
            callIds = (0 until callIds.length()).map { callIds.optString(it) }.filter { it.isNotBlank() }.toSet(),
        )
    }

    companion object {
        private const val KEY = "config"
    }
}
