package net.ixleria.app.wallet

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Cross-device sync of watchlist alerts. Ownership is proven with a signature over [message] or [readMessage].
 *
 * The message builders, the parsing and the merge decision are pure, so the protocol is testable without a
 * network; [exchange] is the only I/O.
 *
 * Conflict rule: last-write-wins by the server's `updated` clock. The alert set is a single document that is
 * replaced whole.
 */
object AlertSync {

    const val URL = "https://wallet-sync.example/api/alerts/sync.php"
    const val OPT_IN = "Sync alerts across devices"

    /** Accepted signing clock skew, back and forward. */
    const val MAX_AGE_SEC = 300L
    const val MAX_AHEAD_SEC = 60L
    const val MAX_ALERTS = 100

    /** Text signed to authorize a sync. */
    fun message(wallet: String, ts: Long): String = "vibe-alerts:$wallet:$ts"

    /** Text signed to authorize a read; a different prefix than [message]. */
    fun readMessage(wallet: String, ts: Long): String = "vibe-alerts-read:$wallet:$ts"

    /** True when [ts] lies at most [MAX_AGE_SEC] before [now] and at most [MAX_AHEAD_SEC] after it. */
    fun clockOk(ts: Long, now: Long): Boolean = ts >= now - MAX_AGE_SEC && ts <= now + MAX_AHEAD_SEC

    /** Same window as [clockOk]. */
    fun fresh(ts: Long, now: Long): Boolean = clockOk(ts, now)

    /** Maps an HTTP status to what the sync loop does next. */
    enum class Step { Apply, Reread, Wait, Leave }
    fun step(code: Int): Step = when {
        code in 200..299 -> Step.Apply
        code == 409 -> Step.Reread
        code == 429 -> Step.Wait
        else -> Step.Leave
    }

    /** One alert row as the server holds it. */
    data class Row(
        val mint: String,
        val above: Double?,
        val below: Double?,
        val pct: Double?,
        val enabled: Boolean,
    )

    data class Remote(
        val alerts: List<Row>,
        val updated: Long,
        val missing: Boolean,
        val failed: Boolean,
    )

    /**
     * JSON for the POST body: one row per mint, at most [MAX_ALERTS] rows, each sent as enabled.
     */
    fun body(wallet: String, ts: Long, sig: String, alerts: List<WatchAlert>): String {
        /**
         * The first alert per mint wins, and the cap counts distinct mints.
         */
        val arr = alerts
            .distinctBy { it.mint }
            .take(MAX_ALERTS)
            .joinToString(",") { a ->
                val above = a.target?.toString() ?: "null"
                val below = a.below?.toString() ?: "null"
                val pct = a.percent?.toString() ?: "null"
                """{"mint":"${a.mint}","above":$above,"below":$below,"pct":$pct,"enabled":true}"""
            }
        return """{"wallet":"$wallet","ts":$ts,"sig":"$sig","alerts":[$arr]}"""
    }

    /**
     * Parse the server response. Tolerant by design: unknown fields are ignored, and rows with a missing or
     * malformed mint are skipped rather than failing the whole pull.
     */
    fun parse(json: String): Remote {
        val updated = Regex("\"updated\"\\s*:\\s*(\\d+)").find(json)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        // The non-greedy match ends the block at the first `]`, and the row pattern below matches
        // only objects without nested braces.
        val block = Regex("\"alerts\"\\s*:\\s*\\[(.*?)]", RegexOption.DOT_MATCHES_ALL)
            .find(json)?.groupValues?.get(1) ?: ""
        val rows = Regex("""\{[^{}]*\}""").findAll(block).mapNotNull { m ->
            val o = m.value
            val mint = AccountLink.stringField(o, "mint") ?: return@mapNotNull null
            // Mints outside 32 to 48 characters drop only that row.
            if (mint.length !in 32..48) return@mapNotNull null
            Row(
                mint = mint,
                above = number(o, "above"),
                below = number(o, "below"),
                pct = number(o, "pct"),
                enabled = !Regex("\"enabled\"\\s*:\\s*false").containsMatchIn(o),
            )
        }.toList()
        return Remote(rows, updated, missing = false, failed = false)
    }

    /**
     * A JSON `null` or a missing key gives null, leaving that bound unset.
     */
    private fun number(o: String, key: String): Double? =
        Regex("\"$key\"\\s*:\\s*(-?\\d+(?:\\.\\d+)?)").find(o)?.groupValues?.get(1)?.toDoubleOrNull()

    /**
     * Decide whether a pulled set replaces the local one, and what `updated` to record.
     *
     * A 404 or any other non-2xx status changes nothing. A remote set newer than [localUpdated] replaces the local
     * one with its enabled rows, even when that leaves no alerts.
     *
     * @param localUpdated the last server `updated` we hold
     * @param local our document as [WatchAlert]s
     * @return the `updated` to persist and the document to keep
     */
    fun merge(localUpdated: Long, local: List<WatchAlert>, http: Int, body: String): Pair<Long, List<WatchAlert>> {
        // Any non-2xx status keeps both the local document and its stored stamp, so a failed pull
        // never wipes alerts.
        if (http == 404 || http !in 200..299) return localUpdated to local
        val r = parse(body)
        // An equal or older server clock changes nothing; a body without `updated` parses as 0, so
        // it never replaces a set whose stamp is 0 or more.
        if (r.updated <= localUpdated) return localUpdated to local

        // Disabled rows are dropped here, and [body] always pushes rows as enabled, so a disabled
        // alert does not survive a round trip.
        val adopted = r.alerts.filter { it.enabled }.map { WatchAlert(it.mint, percent = it.pct, target = it.above, below = it.below) }
        return r.updated to adopted
    }

    data class Outcome(val code: Int, val body: String, val retryAfterSec: Long, val remote: Remote?)

    fun pull(wallet: String, ts: Long, sig: String): Outcome {
        val q = "wallet=${enc(wallet)}&ts=$ts&sig=${enc(sig)}"
        return exchange("GET", "$URL?$q", null)
    }

    fun push(json: String): Outcome = exchange("POST", URL, json)

    private fun exchange(method: String, url: String, json: String?): Outcome {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("Accept", "application/json")
            // A 3xx is returned as is, which [step] treats as Leave.
            instanceFollowRedirects = false
            if (json != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }
        // The body must be fully written before the status is read.
        if (json != null) c.outputStream.use { it.write(json.toByteArray()) }
        // No status at all: report code 0 without touching the streams.
        val code = runCatching { c.responseCode }.getOrElse { return Outcome(0, "", 30L, null) }
        // An absent error stream yields an empty body rather than a crash.
        val body = (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
        // Only a whole-second `Retry-After` is read; a missing or date-form value falls back to 30
        // seconds.
        val wait = c.getHeaderField("Retry-After")?.toLongOrNull() ?: 30L
        return Outcome(code, body, wait, if (code in 200..299) parse(body) else null)
    }

    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")
}
