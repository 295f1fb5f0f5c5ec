/*
 * Keeps alert state in a Preferences DataStore named "vibe_alerts": the signals switch, quiet
 * hours, a bounded set of processed signal ids, per-mint watch alerts, first-recorded receipt
 * prices and a widget snapshot. Each reader takes one snapshot of the store with first(), and each
 * writer goes through edit. Compound values are stored as strings: seen ids joined by newlines,
 * alerts as a JSON array and the basis as a JSON object keyed by mint. The remember, upsert and
 * rememberBasis methods read the current value first, then write the whole recomputed string back.
 */
package net.ixleria.app.wallet

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

// On-device preferences store for alerts.

private val Context.alertData: DataStore<Preferences> by preferencesDataStore(name = "vibe_alerts")

// Persisted alert state: watch alerts, seen signal ids, signal settings, receipt basis and the
// widget snapshot. Everything is a small preference key.
class AlertBook(private val context: Context) {
    private val data = context.alertData

    // Signals count as enabled until the key has been written.
    suspend fun signalsEnabled(): Boolean = data.data.first()[SIGNALS] ?: true
    suspend fun quietStart(): Int = data.data.first()[QUIET_START] ?: -1 // -1 when unset
    suspend fun quietEnd(): Int = data.data.first()[QUIET_END] ?: -1

    suspend fun setSignalsEnabled(on: Boolean) {
        data.edit { it[SIGNALS] = on }
    }

    // Both bounds are written in one edit so they change together; neither value is range-checked
    // here.
    suspend fun setQuiet(start: Int, end: Int) {
        data.edit { it[QUIET_START] = start; it[QUIET_END] = end }
    }

    // Signal ids already processed, stored newline-separated.
    suspend fun seen(): Set<String> =
        data.data.first()[SEEN].orEmpty().split('\n').filter { it.isNotBlank() }.toSet()

    suspend fun remember(ids: Collection<String>) {
        // The set keeps insertion order, stored ids first and then new ones, so takeLast drops the
        // oldest: with 195 stored and 10 new, the first 5 stored ids fall out. An id that was
        // already stored keeps its old place.
        val next = (seen() + ids).toList().takeLast(200).joinToString("\n") // bounded
        data.edit { it[SEEN] = next }
    }

    suspend fun alerts(): List<WatchAlert> = decode(data.data.first()[ALERTS])

    suspend fun upsert(alert: WatchAlert) {
        // Any row for the same mint is dropped and the new one is appended, so each mint has at
        // most one row and an updated alert moves to the end.
        val next = alerts().filterNot { it.mint == alert.mint } + alert
        data.edit { it[ALERTS] = encode(next) }
    }

    suspend fun remove(mint: String) {
        // A mint with no row leaves the list unchanged, but the list is still rewritten.
        data.edit { prefs ->
            prefs[ALERTS] = encode(alerts().filterNot { it.mint == mint })
        }
    }

    // Swap in the whole alert list in a single edit.
    suspend fun replace(rows: List<WatchAlert>) {
        // An empty list is stored as "[]", not as a missing key.
        data.edit { it[ALERTS] = encode(rows) }
    }

    // mint -> first-recorded received-price (USD per token). Append-only: never overwrite a basis.
    suspend fun receiptBasis(): Map<String, Double> {
        val raw = data.data.first()[BASIS].orEmpty()
        if (raw.isBlank()) return emptyMap()
        val json = JSONObject(raw)
        // A value that is not a number reads as NaN and is skipped, so only numeric entries reach
        // the map.
        return json.keys().asSequence()
            .mapNotNull { k -> val v = json.optDouble(k, Double.NaN); if (v.isNaN()) null else k to v }
            .toMap()
    }

    suspend fun rememberBasis(mint: String, usdPerToken: Double) {
        // Zero and negative prices are ignored and never recorded.
        if (usdPerToken <= 0.0) return
        val current = receiptBasis().toMutableMap()
        if (current.containsKey(mint)) return // first receipt wins
        current[mint] = usdPerToken
        // The whole object is rebuilt from the map and rewritten in a single key.
        val json = JSONObject()
        current.forEach { (k, v) -> json.put(k, v) }
        data.edit { it[BASIS] = json.toString() }
    }

    // Snapshot the widget reads.
    suspend fun widget(): WidgetSnap {
        // All four fields come from the same snapshot; missing keys fall back to placeholder text.
        val p = data.data.first()
        return WidgetSnap(
            balance = p[WIDGET_BAL] ?: "—",
            mood = p[WIDGET_MOOD] ?: "Mood —",
            signal = p[WIDGET_SIGNAL] ?: "No calls yet",
            hideBalance = p[WIDGET_HIDE] ?: false,
        )
    }

    suspend fun writeWidget(snap: WidgetSnap) {
        // One edit writes every field, so a reader never sees half of a snapshot.
        data.edit {
            it[WIDGET_BAL] = snap.balance
            it[WIDGET_MOOD] = snap.mood
            it[WIDGET_SIGNAL] = snap.signal
            it[WIDGET_HIDE] = snap.hideBalance
        }
    }

    // -- (De)serialisation of the small alert list as a JSON array string.
    private fun encode(rows: List<WatchAlert>): String = JSONArray().apply {
        // Missing optional values are written as JSON null, which decode's isNull check turns back
        // into null.
        rows.forEach { put(JSONObject()
            .put("mint", it.mint).put("symbol", it.symbol)
            .put("basis", it.basis ?: JSONObject.NULL)
            .put("percent", it.percent ?: JSONObject.NULL)
            .put("target", it.target ?: JSONObject.NULL)
            .put("below", it.below ?: JSONObject.NULL)) }
    }.toString()

    private fun decode(raw: String?): List<WatchAlert> {
        if (raw.isNullOrBlank()) return emptyList()
        val arr = JSONArray(raw)
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Entries that are not objects, or whose mint is missing or blank, are skipped rather
            // than failing the whole list.
            val mint = o.optString("mint"); if (mint.isBlank()) return@mapNotNull null
            // A present field that is not numeric becomes NaN, because optDouble is used.
            WatchAlert(
                mint = mint,
                symbol = o.optString("symbol"),
                basis = if (o.isNull("basis")) null else o.optDouble("basis"),
                percent = if (o.isNull("percent")) null else o.optDouble("percent"),
                target = if (o.isNull("target")) null else o.optDouble("target"),
                below = if (o.isNull("below")) null else o.optDouble("below"),
            )
        }
    }

    // These names are the stored keys, so renaming one leaves the data saved under the old name
    // unread.
    companion object {
        private val SIGNALS = booleanPreferencesKey("signals")
        private val QUIET_START = intPreferencesKey("quiet_start")
        private val QUIET_END = intPreferencesKey("quiet_end")
        private val SEEN = stringPreferencesKey("seen")
        private val ALERTS = stringPreferencesKey("alerts")
        private val BASIS = stringPreferencesKey("basis")
        private val WIDGET_BAL = stringPreferencesKey("w_bal")
        private val WIDGET_MOOD = stringPreferencesKey("w_mood")
        private val WIDGET_SIGNAL = stringPreferencesKey("w_signal")
        private val WIDGET_HIDE = booleanPreferencesKey("w_hide")
    }
}
