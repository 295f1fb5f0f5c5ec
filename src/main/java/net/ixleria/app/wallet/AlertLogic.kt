package net.ixleria.app.wallet

import java.net.URLDecoder
import java.util.Locale

object AlertLogic {
    const val LOW_SCORE = 50
    private val mintPattern = Regex("[1-9A-HJ-NP-Za-km-z]{32,44}")

    // Quiet window may wrap past midnight when start is after end.
    fun inQuiet(minuteOfDay: Int, start: Int, end: Int): Boolean {
        // A negative bound turns the window off, and equal bounds make it empty.
        if (start < 0 || end < 0 || start == end) return false
        // Folds any minute count into 0..1439, so -30 becomes 1410.
        val m = ((minuteOfDay % 1440) + 1440) % 1440
        val s = start.coerceIn(0, 1439)
        val e = end.coerceIn(0, 1439)
        // For a wrapping window such as 1320 to 420, minute 60 is inside because it is below the
        // end.
        return if (s < e) m in s until e else m >= s || m < e
    }

    data class Call(val id: String, val symbol: String, val mint: String)

    /**
     * Only the seen set is checked, so repeated ids within calls are all kept, in their input
     * order.
     */
    fun freshCalls(seen: Set<String>, calls: List<Call>): List<Call> =
        calls.filter { it.id.isNotBlank() && it.mint.isNotBlank() && it.id !in seen }

    /**
     * Checked in order: the floor below, then the target above, then a move of at least percent
     * from basis in either direction. For example, basis 2.0, percent 10 and price 1.8 give a 10%
     * move and a hit.
     */
    fun priceHit(basis: Double?, percent: Double?, target: Double?, price: Double, below: Double? = null): Boolean {
        if (price <= 0) return false
        if (below != null && below > 0 && price <= below) return true
        if (target != null && target > 0 && price >= target) return true
        if (basis != null && basis > 0 && percent != null && percent > 0) {
            val ch = kotlin.math.abs(price - basis) / basis * 100.0
            return ch >= percent
        }
        return false
    }

    /**
     * Returns whether to alert and the basis to store next. Inside the window a hit rebases to the
     * price, so basis 1.0, price 1.2 and percent 15 give (true, 1.2). An expired or missing basis
     * gives no alert and restarts from the price.
     */
    fun percentAlert(basis: Double, savedAt: Long, price: Double, now: Long, windowMs: Long, percent: Double): Pair<Boolean, Double> =
        if (price <= 0 || percent <= 0) {
            Pair(false, basis)
        } else if (!(basis <= 0) && savedAt > 0 && now - savedAt <= windowMs) {
            val change = kotlin.math.abs(price - basis) / basis * 100.0
            Pair(change >= percent, if (change >= percent) price else basis)
        } else {
            Pair(false, price)
        }

    data class Pay(val address: String, val amountSol: Double?, val splMint: String?)

    /**
     * Accepts a solana: URI, a .sol name, or else the first base58-like run found anywhere in the
     * text.
     */
    fun parsePay(raw: String?): Pay? {
        val t = raw?.trim().orEmpty()
        if (t.isEmpty()) return null
        if (t.startsWith("solana:", true)) {
            val body = t.substringAfter(":")
            val addr = body.substringBefore("?").trim()
            if (!mintPattern.matches(addr)) return null
            val q = body.substringAfter("?", "")
            val params = q.split("&").mapNotNull {
                val p = it.split("=", limit = 2)
                // Parameters without "=" are dropped, keys are lowercased, and for duplicate keys
                // the last value wins. A value that does not decode is kept as written.
                if (p.size == 2) p[0].lowercase() to runCatching { URLDecoder.decode(p[1], "UTF-8") }.getOrDefault(p[1]) else null
            }.toMap()
            // A non-numeric amount becomes null, and an spl-token value that fails the pattern is
            // dropped.
            return Pay(addr, params["amount"]?.toDoubleOrNull(), params["spl-token"]?.takeIf { mintPattern.matches(it) })
        }
        /**
         * The length range requires at least one character before ".sol".
         */
        if (t.endsWith(".sol", true) && t.length in 5..36 && t.none { it.isWhitespace() }) return Pay(t, null, null)
        val m = mintPattern.find(t)?.value ?: return null
        return Pay(m, null, null)
    }

    fun mintIn(raw: String?): String? = parsePay(raw)?.address

    /** A page's watch values over the stored alert; a blank symbol or a non-positive percent or target keeps the stored one. */
    fun withPageFall(existing: WatchAlert, symbol: String, percent: Double, target: Double): WatchAlert =
        existing.copy(
            symbol = symbol.ifBlank { existing.symbol },
            percent = if (percent > 0) percent else existing.percent,
            target = if (target > 0) target else existing.target,
        )

    fun scoreWarning(score: Int?, knownMint: Boolean): String? {
        // A known mint with no score gets no warning.
        if (score == null && !knownMint) return "No Vibe Check score on file for this token."
        if (score != null && score < LOW_SCORE) return "Vibe Check ${score}/100 is below $LOW_SCORE."
        return null
    }

    /**
     * For example, cost 100 and value 125 give "+25.0% · Purchase basis". Locale.US keeps the
     * decimal point a dot.
     */
    fun pnlLine(costUsd: Double?, valueUsd: Double, estimated: Boolean): String {
        if (costUsd == null || costUsd <= 0) return "No purchase on record"
        val pct = (valueUsd - costUsd) / costUsd * 100.0
        val basis = if (estimated) "Estimated from receipt price" else "Purchase basis"
        return "%+.1f%% · %s".format(Locale.US, pct, basis)
    }
}
