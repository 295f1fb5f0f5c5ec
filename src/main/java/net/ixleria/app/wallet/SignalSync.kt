/*
 * Runs one background sync pass that pulls call feeds, prices, sentiment and Solana balances over
 * HTTP, then turns them into notifications and a home-screen widget snapshot. schedule enqueues
 * SignalWorker as one unique periodic job; refresh is the pass itself, which works out quiet hours
 * once and hands each checker its own notify flag. Each alert from the call feed, price,
 * percent-move and payment checks goes through deliver, which applies a daily per-token cap and
 * then shows the alert or holds it for the digest that flushDigest releases. AlertBook and
 * AppSettings carry state between passes: seen ids, price bases, last balance, recap week, digest
 * bucket and send counts. getText and postText return null on any failure, so a missing response
 * makes a check skip or fall back.
 */
package net.ixleria.app.wallet

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.glance.appwidget.updateAll

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.runBlocking

import net.ixleria.app.data.VibeNet
import net.ixleria.app.ui.VibeWidget

import org.json.JSONArray
import org.json.JSONObject

object SignalSync {
    /**
     * Unique work name shared by every schedule call.
     */
    const val WORK = "vibe-signals"

    fun schedule(context: Context) {
        // WorkManager floors periodic work at 15 minutes.
        val req = PeriodicWorkRequestBuilder<SignalWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
            .build()
        // Enqueuing under one unique name with UPDATE keeps a single periodic job and updates its
        // spec, so schedule can run on every start; failed runs back off exponentially from 15
        // minutes.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.UPDATE, req)
    }

    /** One sync pass. `notify` decides whether any of it may raise a notification. */
    suspend fun refresh(context: Context, notify: Boolean) {
        val alerts = AlertBook(context)
        val s = AppSettings(context)
        val calls = loadCalls()
        // Fresh calls are worked out before any id is stored, and they are stored only after
        // delivery.
        val fresh = AlertLogic.freshCalls(alerts.seen(), calls)

        val cal = Calendar.getInstance()
        // Minutes since local midnight. For example, 22:30 gives 1350, which is compared with the
        // stored quiet window.
        val mins = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        val inQuiet = AlertLogic.inQuiet(mins, alerts.quietStart(), alerts.quietEnd())

        // The digest flush and weekly recap ignore notify and quiet hours. They show a note
        // whenever one is due.
        flushDigest(context, s)
        maybeRecap(context, s)
        // Each check gets notify combined with its own setting and with quiet hours. The checks
        // still update stored state when the flag is false.
        checkFollow(context, s, notify && s.followVibeMan && !inQuiet)
        checkPayments(context, s, notify && s.notifyPayments && !inQuiet)
        checkPercentMoves(context, s, notify && s.notifyPrices && !inQuiet)
        if (notify && alerts.signalsEnabled() && s.notifyPrices && !inQuiet) {
            // At most three new calls raise alerts per pass. The escaped dollar sign makes the
            // title read $SYMBOL.
            fresh.take(3).forEach { c ->
                deliver(context, s, c.mint,
                    "New VibeMan call: \$${c.symbol}",
                    "Tap to review the swap. Nothing is signed until you approve.",
                    "https://app.example/swap.html?to=${c.mint}&app=1")
            }
        }
        // Ids are recorded even in a silent or quiet pass, so those calls are not announced in a
        // later pass.
        if (fresh.isNotEmpty()) alerts.remember(fresh.map { it.id })

        // checkPrices reads notifyPrices itself, so only quiet hours are folded in here.
        checkPrices(context, alerts, notify && !inQuiet)

        val moodLabel = moodLabel(getText("https://app.example/data/sentiment.json"))
        // The widget shows the first call in feed order.
        val lastCall = calls.firstOrNull()?.let { "${it.symbol} \u00b7 tap opens the swap" }
            ?: "No calls yet"
        // An em dash stands in when there is no address or the balance read fails. With
        // hideBalance set, the widget shows Hidden instead.
        val bal = readBalance(s) ?: "\u2014"
        alerts.writeWidget(WidgetSnap(
            if (s.hideBalance) "Hidden" else bal,
            moodLabel, lastCall, s.hideBalance))
        // Widget update errors are swallowed so the pass still ends normally.
        try { VibeWidget().updateAll(context) } catch (_: Throwable) {}
    }

    /**
     * For each stored alert, the shared price table is tried first, then a per-token lookup. An
     * alert with neither price is skipped.
     */
    private suspend fun checkPrices(ctx: Context, alerts: AlertBook, notify: Boolean) {
        val prices = prices(getText("https://app.example/data/prices.json"))
        for (a in alerts.alerts()) {
            val price = prices[a.mint] ?: tokenPrice(a.mint) ?: continue
            if (notify && AppSettings(ctx).notifyPrices
                && AlertLogic.priceHit(a.basis, a.percent, a.target, price, a.below)) {
                // Alerts with a target or a below level link to the sell page; plain percent
                // alerts link to the swap.
                val isTarget = a.target != null || a.below != null
                val s = AppSettings(ctx)
                deliver(ctx, s, a.mint, "${a.symbol.ifBlank { "Token" }} price alert",
                    if (isTarget) "Now ${"%.6f".format(price)}. Tap Sell. Nothing is signed until you approve."
                    else "Now ${"%.6f".format(price)}. Tap to open the swap.",
                    if (isTarget) PriceTarget.sellPage(a.mint)
                    else "https://app.example/swap.html?to=${a.mint}&app=1")
            }
        }
    }

    /**
     * The second feed is fetched only when the first yields no usable calls, whether it was
     * missing, empty or had every entry without a mint.
     */
    fun loadCalls(): List<AlertLogic.Call> {
        val feed = parseCalls(getText("https://app.example/data/signal-feed.json"))
        return feed.ifEmpty { parseCalls(getText("https://app.example/data/calls.json")) }
    }

    /**
     * Expects an object with a calls array. Entries without a mint are dropped. A blank id is
     * built from symbol, date and the first six mint characters; for example, symbol ABC, date D1
     * and mint Xyz123456 give ABC-D1-Xyz123.
     */
    fun parseCalls(raw: String?): List<AlertLogic.Call> {
        if (raw.isNullOrBlank()) return emptyList()
        val arr = JSONObject(raw).optJSONArray("calls") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val mint = o.optString("mint")
            val id = o.optString("id").ifBlank { "${o.optString("symbol")}-${o.optString("date")}-${mint.take(6)}" }
            if (mint.isBlank()) null else AlertLogic.Call(id, o.optString("symbol"), mint)
        }
    }

    /** The Vibe Check warning for a token a swap is buying, or null when it scores well enough. */
    fun swapWarning(context: Context, mint: String): String? {
        // SOL and USDC count as known, so a missing rating warns only for other tokens.
        val known = mint == WalletModel.WSOL || mint == WalletModel.USDC
        // A failed lookup and a non-integer score both reach scoreWarning as null.
        val score = runCatching { VibeNet.rating(mint)?.score?.toIntOrNull() }.getOrNull()
        return AlertLogic.scoreWarning(score, known)
    }

    /**
     * A missing or non-numeric score gives only the label. For example, label calm with score 62.4
     * gives "Mood calm · 62".
     */
    fun moodLabel(raw: String?): String {
        if (raw.isNullOrBlank()) return "Mood \u2014"
        val o = JSONObject(raw)
        val score = o.optDouble("score", Double.NaN)
        val label = o.optString("label").ifBlank { "mood" }
        return if (score.isNaN()) "Mood $label" else "Mood $label \u00b7 " + "%.0f".format(score)
    }

    /**
     * Fetches the whole table on every call, then falls back to the per-token lookup.
     */
    fun spot(mint: String): Double? {
        val table = prices(getText("https://app.example/data/prices.json"))
        return table[mint] ?: tokenPrice(mint)
    }

    /** Returns one JSON row per priced holding. */
    fun portfolioJson(context: Context, address: String): String {
        val alerts = AlertBook(context)
        // runBlocking blocks the calling thread while AlertBook is read.
        val basis = runBlocking { alerts.receiptBasis() }
        val table = prices(getText("https://app.example/data/prices.json"))
        val out = JSONArray()
        for ((mint, amount) in holdings(address)) {
            // Holdings missing from the table are skipped; there is no per-token fallback here.
            val spot = table[mint] ?: continue
            val value = spot * amount
            val entry = basis[mint]
            // With no basis, cost equals value, so the line shows no change. For example, basis
            // 2.0, amount 10 and spot 3.0 give cost 20 and value 30.
            val line = AlertLogic.pnlLine(if (entry != null) entry * amount else spot * amount,
                value, true)
            // Remember the first price seen as the basis.
            if (entry == null && spot > 0) runBlocking { alerts.rememberBasis(mint, spot) }
            out.put(JSONObject().put("mint", mint).put("amount", amount)
                .put("valueUsd", value).put("line", line))
        }
        return out.toString()
    }

    /**
     * Asks the RPC for the owner's token-program accounts in parsed form. An owner with two
     * accounts for one mint yields two pairs, and portfolioJson writes a row for each.
     */
    private fun holdings(address: String): List<Pair<String, Double>> {
        if (address.isBlank()) return emptyList()
        val body = JSONObject().put("jsonrpc", "2.0").put("id", 1)
            .put("method", "getTokenAccountsByOwner")
            .put("params", JSONArray().put(address)
                .put(JSONObject().put("programId", ClusterPolicy.TOKEN_PROGRAM))
                .put(JSONObject().put("encoding", "jsonParsed")))
        val raw = postText("https://api.mainnet-beta.solana.com", body.toString()) ?: return emptyList()
        val arr = JSONObject(raw).optJSONObject("result")?.optJSONArray("value") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val info = arr.optJSONObject(i)?.optJSONObject("account")
                ?.optJSONObject("data")?.optJSONObject("parsed")?.optJSONObject("info")
                ?: return@mapNotNull null
            val mint = info.optString("mint")
            // A missing or zero uiAmount drops the account.
            val ui = info.optJSONObject("tokenAmount")?.optDouble("uiAmount", 0.0) ?: 0.0
            if (mint.isBlank() || ui <= 0) null else mint to ui
        }
    }

    private fun checkPercentMoves(ctx: Context, s: AppSettings, notify: Boolean) {
        val SOL = WalletModel.WSOL
        // SOL is always checked, together with the watchlist, after duplicates and muted mints are
        // removed.
        val held = listOf(SOL) + s.watchlist()
        val mints = held.distinct().filter { it !in s.mutedPriceMints() }
        if (mints.isEmpty()) return
        val table = prices(getText("https://app.example/data/prices.json"))
        val now = System.currentTimeMillis()
        // Hours to milliseconds; for example, 4 hours is 14,400,000.
        val win = s.alertWindowHours * 3_600_000L
        val basis = s.priceBasis().toMutableMap()
        for (mint in mints) {
            // SOL lives in the table under "SOL", not its mint.
            val spot = if (mint == SOL) table["SOL"] ?: table[SOL] ?: spot(mint) else table[mint] ?: spot(mint)
            if (spot == null || spot <= 0) continue
            val old = basis[mint]
            // A mint with no stored basis passes price 0.0 and time 0.
            val (hit, fresh) = AlertLogic.percentAlert(old?.first ?: 0.0, old?.second ?: 0L, spot, now,
                win, s.alertPercent.toDouble())
            // Keep the stored time while it is inside the window; restart it on a hit or once it has aged out.
            val floor = if (hit || old == null || now - old.second > win) now else old.second
            basis[mint] = fresh to floor
            if (hit && notify) {
                deliver(ctx, s, mint, "Price moved",
                    "A watched price moved ${s.alertPercent}% inside ${s.alertWindowHours}h.",
                    "https://app.example/wallet.html?app=1")
            }
        }
        // Bases are saved even when notify is false, so moves during quiet hours are absorbed
        // silently.
        s.savePriceBasis(basis)
    }

    private fun checkPayments(ctx: Context, s: AppSettings, notify: Boolean) {
        val addr = s.publicAddress
        // Addresses shorter than 32 characters are not queried.
        if (addr.length < 32) return
        val body = JSONObject().put("jsonrpc", "2.0").put("id", 1)
            .put("method", "getBalance").put("params", JSONArray().put(addr)).toString()
        val raw = postText("https://api.mainnet-beta.solana.com", body) ?: return
        val lamports = JSONObject(raw).optJSONObject("result")?.optLong("value", -1L) ?: -1L
        if (lamports < 0) return
        val last = s.lastLamports
        // The balance is stored on every successful read. Only a rise over the previous reading
        // alerts; the first reading (last 0) and any drop do not.
        s.lastLamports = lamports
        if (notify && last > 0 && lamports > last) {
            // The lamport difference is converted to SOL by dividing by LAMPORTS_PER_SOL.
            val sol = (lamports - last) / Solana.LAMPORTS_PER_SOL.toDouble()
            deliver(ctx, s, WalletModel.WSOL,
                "SOL received", "About ${"%.4f".format(sol)} SOL arrived. Open Vibe to see it. Nothing is signed.",
                "https://app.example/wallet.html?app=1")
        }
    }

    private fun maybeRecap(ctx: Context, s: AppSettings) {
        val now = System.currentTimeMillis()
        if (!WeeklyRecap.due(s.recapWeek, now)) {
            // On the first run, the current week is stored, so the first recap waits for a later
            // week.
            if (s.recapWeek == 0L) s.recapWeek = WeeklyRecap.weekId(now)
            return
        }
        val week = WeeklyRecap.weekId(now)
        // The week is stored before the note is shown, so each week id produces at most one recap.
        s.recapWeek = week
        SiteNotes.show(ctx, "Your week", WeeklyRecap.text("Change is on the P&L screen.", s.checkStreak),
            "https://app.example/wallet.html?app=1")
    }

    private fun checkFollow(ctx: Context, s: AppSettings, notify: Boolean) {
        val raw = getText("https://app.example/data/vibeman-trades.json") ?: return
        val trades = FollowMan.parse(raw)
        // seenTrades is a newline-separated id list.
        val seen = s.seenTrades.split('\n').filter { it.isNotBlank() }.toSet()
        val fresh = FollowMan.fresh(seen, trades)
        if (fresh.isEmpty()) return
        // The set keeps insertion order, so takeLast keeps the 100 newest ids. Ids are stored even
        // when notify is false.
        s.seenTrades = (seen + fresh.map { it.id }).toList().takeLast(100).joinToString("\n")
        if (!notify) return
        // At most two trade notes per pass. They go straight to SiteNotes, bypassing deliver's cap
        // and digest.
        fresh.take(2).forEach { t ->
            SiteNotes.show(ctx, "Vibe Man ${t.side} ${t.symbol}",
                "Not financial advice. Buy the same only opens a swap. Nothing is copied or signed until you approve.",
                FollowMan.buyPage(t.mint))
        }
    }

    private fun flushDigest(ctx: Context, s: AppSettings) {
        val now = System.currentTimeMillis()
        // A negative bucket means unset. Setting it to the current bucket means nothing flushes on
        // the first pass.
        if (s.digestBucket < 0) s.digestBucket = AlertDigest.bucket(s.digestMode, now)
        if (!AlertDigest.flushDue(s.digestMode, s.digestBucket, now)) return
        val summary = AlertDigest.summary(s.digestLines.lines())
        s.digestLines = ""
        // Lines are cleared and the bucket moved before showing, and an empty summary shows
        // nothing.
        s.digestBucket = AlertDigest.bucket(s.digestMode, now)
        if (summary.isNotBlank()) {
            SiteNotes.show(ctx, "Alert digest", summary, "https://app.example/wallet.html?app=1")
        }
    }

    /** One voice for every alert: cap + digest, then deliver or hold. */
    private fun deliver(ctx: Context, s: AppSettings, mint: String,
                        title: String, body: String, url: String) {
        // Whole days since the epoch in UTC.
        val today = System.currentTimeMillis() / (24 * 3_600_000L)
        // Each line is mint|count|day. Lines from other days drop out here, so the rewrite keeps
        // only today's counts.
        val sends = s.coinSendsToday.lines().mapNotNull {
            val p = it.split("|")
            if (p.size == 3 && p[2].toLongOrNull() == today) p[0] to (p[1].toIntOrNull() ?: 0) else null
        }.toMap().toMutableMap()
        val sent = sends[mint] ?: 0
        if (!AlertDigest.underCap(sent, s.alertCoinCap)) return
        // The count rises even when the alert is held for the digest.
        sends[mint] = sent + 1
        s.coinSendsToday = sends.entries.joinToString("\n") { "${it.key}|${it.value}|$today" }
        if (AlertDigest.holdForLater(s.digestMode)) {
            // The digest keeps only its last 40 lines.
            val lines = (s.digestLines.lines() + "$title. $body").filter { it.isNotBlank() }.takeLast(40)
            s.digestLines = lines.joinToString("\n")
        } else {
            SiteNotes.show(ctx, title, body, url)
        }
    }

    /**
     * POSTs JSON with 8-second timeouts. An error status makes the input stream throw, which
     * yields null.
     */
    private fun postText(urlStr: String, body: String): String? = runCatching {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 8000; conn.readTimeout = 8000
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toByteArray()) }
        BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
    }.getOrNull()

    /**
     * Reads prices as mint mapped to an object with p. Entries with a missing or non-numeric p are
     * dropped.
     */
    fun prices(raw: String?): Map<String, Double> {
        if (raw.isNullOrBlank()) return emptyMap()
        val obj = JSONObject(raw).optJSONObject("prices") ?: return emptyMap()
        return obj.keys().asSequence().mapNotNull { mint ->
            val p = obj.optJSONObject(mint)?.optDouble("p", Double.NaN) ?: return@mapNotNull null
            if (p.isNaN()) null else mint to p
        }.toMap()
    }

    private fun readBalance(s: AppSettings): String? {
        val addr = s.publicAddress
        if (addr.isBlank()) return null
        return runCatching {
            val lamports = SolanaRpc { "https://api.mainnet-beta.solana.com" }.getBalance(addr)
            // Locale.US keeps a dot as the decimal separator.
            String.format(Locale.US, "%.4f SOL", lamports / Solana.LAMPORTS_PER_SOL.toDouble())
        }.getOrNull()
    }

    // Per-token price lookup; null on any failure.
    private fun tokenPrice(mint: String): Double? = runCatching {
        // This returns null from tokenPrice when the fetch fails.
        val raw = getText("https://app.example/api/coin/token-ih.php?ca=$mint") ?: return null
        val p = JSONObject(raw).optDouble("price", Double.NaN)
        if (p.isNaN()) null else p
    }.getOrNull()

    /**
     * Plain GET with 8-second timeouts. Any exception, including an error status, yields null.
     */
    private fun getText(urlStr: String): String? = runCatching {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.setRequestProperty("Accept", "application/json")
        BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
    }.getOrNull()
}
