package net.ixleria.app.wallet

import java.net.HttpURLConnection
import java.net.URL

/**
 * Follow Man: reads the published Vibe Man call feed. Each call links to the site's buy page
 * (see [buyPage]).
 */
object FollowMan {
    const val FEED = "https://app-site.example/data/trade-feed.json"

    const val DISCLAIMER = "Not financial advice. Buy the same only opens a swap. Nothing is copied or signed until you approve."

    /** One call from the feed (`calls` or `trades` array). */
    data class Call(
        val mint: String,
        val symbol: String,
        val name: String,
        val calledAt: String,
        val entry: String,
        val peak: String,
        val now: String,
        val status: String,
        val page: String,
    )

    /** A feed fetch result: the parsed calls, plus a note when the live feed can't be used. */
    data class Feed(val calls: List<Call>, val note: String?, val fromCache: Boolean)

    /** A broadcast trade. For entries built from calls, [side] is "call" and [sol] carries the entry price. */
    data class Trade(val id: String, val symbol: String, val mint: String, val side: String, val sol: String)

    /**
     * Replaced as a whole list, never mutated; volatile so fetches on other threads see it.
     */
    @Volatile private var cache: List<Call> = emptyList()

    fun buyPage(mint: String): String = "https://app-site.example/coin.html?ca=$mint&side=buy"

    private fun field(text: String, key: String): String? {
        AccountLink.stringField(text, key)?.let { return it }
        // Falls back to an unquoted number, e.g. "peak_pct": 12.5 gives "12.5"; exponent forms are
        // not matched.
        return Regex("\"$key\"\\s*:\\s*(-?\\d+(?:\\.\\d+)?)").find(text)?.groupValues?.get(1)
    }

    private fun pct(text: String, key: String): String {
        val v = field(text, key)
        // A missing value shows a dash instead of a bare "%".
        return if (v != null) "$v%" else "—"
    }

    /** Parses the call feed (`calls` or `trades` array). */
    fun calls(json: String): List<Call> {
        // The lazy match stops at the first closing bracket, so any ']' inside a value ends the
        // array there.
        val calls = Regex("\"(?:calls|trades)\"\\s*:\\s*\\[(.*?)]", RegexOption.DOT_MATCHES_ALL)
            .find(json)?.groupValues?.get(1) ?: return emptyList()
        // Only flat objects match; an object holding a nested object is not read as a call.
        return Regex("\\{[^{}]*\\}").findAll(calls).mapNotNull { m ->
            val o = m.value
            val mint = AccountLink.stringField(o, "mint") ?: return@mapNotNull null
            // Rows whose mint is shorter than 32 or longer than 48 characters are dropped.
            if (mint.length !in 32..48) return@mapNotNull null
            Call(
                mint = mint,
                symbol = AccountLink.stringField(o, "symbol").orEmpty(),
                name = AccountLink.stringField(o, "name").orEmpty(),
                calledAt = field(o, "called_at") ?: field(o, "calledAt").orEmpty(),
                entry = if (Regex("\"entry_price\"\\s*:\\s*null").containsMatchIn(o)) "—" else (field(o, "entry_price") ?: field(o, "entry") ?: "—"),
                peak = pct(o, "peak_pct"),
                now = pct(o, "now_pct"),
                status = AccountLink.stringField(o, "status").orEmpty().ifBlank { "open" },
                page = AccountLink.stringField(o, "page").orEmpty(),
            )
        }.toList()
    }

    /** Resolves a published page path or link against the site. */
    fun pageUrl(page: String): String {
        val p = page.trim()
        return when {
            p.startsWith("https://app-site.example") -> p
            p.startsWith("/") -> "https://app-site.example$p"
            else -> "https://app-site.example/$p"
        }
    }

    /** Display label for a call status; unknown statuses are shown as they are. */
    fun statusLabel(status: String): String = when (status) {
        "open" -> "Open"
        "closed_above" -> "Closed above"
        "closed_below" -> "Closed below"
        "closed" -> "Closed"
        else -> status
    }

    /**
     * Interprets a feed response into what the screen shows. A 404 means nothing is published
     * yet; any other failure keeps the last loaded board.
     */
    fun interpret(http: Int, body: String, cached: List<Call>): Feed = when {
        // The cached board is still shown; fromCache is true only when there was one.
        http == 404 -> Feed(cached, "No Vibe Man calls published yet.", cached.isNotEmpty())
        http !in 200..299 -> Feed(cached, "Vibe Man calls could not be loaded.", cached.isNotEmpty())
        else -> {
            val c = calls(body)
            // A successful response with no parseable calls clears the board rather than keeping
            // the cache.
            if (c.isEmpty()) Feed(emptyList(), "No Vibe Man calls published yet.", false)
            else Feed(c, null, false)
        }
    }

    fun fetch(): Feed {
        val conn = (URL(FEED).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("Accept", "application/json")
            // A redirect is not followed, so any 3xx lands in the failure branch of interpret.
            instanceFollowRedirects = false
        }
        val http = runCatching { conn.responseCode }.getOrElse {
            // Status 0 is outside 200..299, so this reads as "could not be loaded".
            return interpret(0, "", cache) // no network: keep whatever board is on screen
        }
        // errorStream can be null, which leaves the body empty.
        val stream = if (http in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        val result = interpret(http, text, cache)
        // Only a clean, non-empty parse replaces the cache, so 404s and failures keep the last
        // board.
        if (result.calls.isNotEmpty() && result.note == null) cache = result.calls
        return result
    }

    /** Parses the legacy flat `trades` feed, falling back to the call feed. */
    fun parse(json: String): List<Trade> {
        val trades = Regex("\"trades\"\\s*:\\s*\\[(.*?)]", RegexOption.DOT_MATCHES_ALL)
            .find(json)?.groupValues?.get(1) ?: return emptyList()
        val legacy = Regex("\\{[^{}]*\\}").findAll(trades).mapNotNull { m ->
            val o = m.value
            val id = AccountLink.stringField(o, "id") ?: return@mapNotNull null
            val mint = AccountLink.stringField(o, "mint") ?: return@mapNotNull null
            if (mint.length !in 32..48) return@mapNotNull null
            Trade(id, AccountLink.stringField(o, "symbol").orEmpty(), mint, AccountLink.stringField(o, "side") ?: "buy", AccountLink.stringField(o, "sol").orEmpty())
        }.toList()
        // Calls are used only when no row has both an id and a valid mint.
        if (legacy.isNotEmpty()) return legacy
        // Calls have no id of their own, so mint and call time make a synthetic one.
        return calls(json).map { c -> Trade("${c.mint}:${c.calledAt}", c.symbol, c.mint, "call", c.entry) }
    }

    /** Rows whose id is not in [seen]. */
    fun fresh(seen: Set<String>, rows: List<Trade>): List<Trade> =
        rows.filter { it.id !in seen }
}
