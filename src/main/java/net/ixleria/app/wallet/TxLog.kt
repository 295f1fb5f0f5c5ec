/*
 * Persists transaction rows as one JSON array string under a single preferences key. add()
 * rebuilds that array from all(), so every write reads, decodes, sorts and re-encodes the whole
 * history before storing it again.
 */
package net.ixleria.app.wallet

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/** Device-local transaction history, kept in shared preferences.  all(wallet) returns
 *  the rows (optionally scoped to one wallet) newest first; add() stores a new row,
 *  dropping duplicates by id and keeping at most 200 rows.  */
class TxLog(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("vibe_txlog", Context.MODE_PRIVATE)

    fun all(wallet: String = ""): List<TxEntry> {
        // A missing key falls back to "[]", and stored text that fails to parse yields an empty
        // list instead of an exception, so the next add() overwrites it.
        val arr = runCatching { JSONArray(prefs.getString(KEY, "[]")) }.getOrNull() ?: return emptyList()
        // Elements that are not objects are skipped, and absent fields decode as empty strings or
        // 0.
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            TxEntry(
                id = o.optString("id"),
                wallet = o.optString("wallet"),
                kind = o.optString("kind"),
                token = o.optString("token"),
                amount = o.optString("amount"),
                counterparty = o.optString("who"),
                status = o.optString("status"),
                time = o.optLong("time"),
                signature = o.optString("sig"),
            )
        }.filter { wallet.isBlank() || it.wallet == wallet }
            .sortedByDescending { it.time }
    }

    fun add(entry: TxEntry) {
        // The new entry comes first, so it wins over a stored row with the same id. The stored
        // rows are already newest first, so with 200 stored and one new id, the oldest stored row
        // is the one cut.
        val list = (listOf(entry) + all()).distinctBy { it.id }.take(200)
        val arr = JSONArray()
        for (e in list) arr.put(JSONObject()
            .put("id", e.id).put("wallet", e.wallet).put("kind", e.kind)
            .put("token", e.token).put("amount", e.amount).put("who", e.counterparty)
            .put("status", e.status).put("time", e.time).put("sig", e.signature))
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    companion object {
        private const val KEY = "rows"

        /** Explorer link for a transaction signature. */
        fun explorer(signature: String): String =
            "https://app-host.example/tx.html?sig=" + URLEncoder.encode(signature, "UTF-8")
    }
}
