package net.ixleria.app.wallet

import android.content.Context
import android.content.SharedPreferences

/**
 * Wraps one private preferences file. Every setter writes with apply(), so later reads see the new
 * value at once while the disk write happens in the background. Values with a fixed range are
 * normalized on both read and write, so a stored out-of-range value still reads back valid.
 */
class AppSettings(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("vibe_settings", Context.MODE_PRIVATE)

    /** The cluster the user has chosen. */
    var cluster: String
        get() = prefs.getString(KEY_CLUSTER, "mainnet") ?: "mainnet"
        set(value) = prefs.edit().putString(KEY_CLUSTER, value).apply()

    /** Idle auto-lock window in milliseconds. */
    var autoLockMs: Long
        get() = prefs.getLong(KEY_LOCK, 300000L)
        set(value) = prefs.edit().putLong(KEY_LOCK, value).apply()

    /** [autoLockMs] in whole minutes as Settings offers it; -1 is "Never" ([AutoLock.NEVER]). */
    val lockAfterMinutes: Int
        get() = if (autoLockMs == AutoLock.NEVER) -1 else (autoLockMs / 60_000L).toInt()

    fun setLockAfterMinutes(minutes: Int) {
        autoLockMs = AutoLock.fromMinutes(minutes)
    }

    /** Has the user confirmed they wrote down their recovery phrase? */
    var backupConfirmed: Boolean
        get() = prefs.getBoolean(KEY_BACKUP, false)
        set(value) = prefs.edit().putBoolean(KEY_BACKUP, value).apply()

    /** True when the user chose to back up later instead of confirming. */
    var backupSkipped: Boolean
        get() = prefs.getBoolean(KEY_SKIP, false)
        set(value) = prefs.edit().putBoolean(KEY_SKIP, value).apply()

    /** User has turned the backup reminder off. */
    var backupNudgeDismissed: Boolean
        get() = prefs.getBoolean(KEY_NUDGE, false)
        set(value) = prefs.edit().putBoolean(KEY_NUDGE, value).apply()

    /** Error reporting. Off by default and opt-in only. */
    var crashOptIn: Boolean
        get() = prefs.getBoolean(KEY_CRASH, false)
        set(value) = prefs.edit().putBoolean(KEY_CRASH, value).apply()

    /** Has the first-run guided tour been seen? */
    var tourSeen: Boolean
        get() = prefs.getBoolean(KEY_TOUR, false)
        set(value) = prefs.edit().putBoolean(KEY_TOUR, value).apply()

    /**
     * The RPC endpoint for a cluster, falling back to the default. Only an
     * https:// URL is accepted as a custom endpoint.
     */
    fun rpcUrl(cluster: String): String {
        // An unset key reads as "". That empty value, or any stored value that fails the https
        // check, falls back to the default. The stored value itself stays as it is.
        val custom = prefs.getString(rpcKey(cluster), "").orEmpty().trim()
        // Validation happens here at read time, so a bad URL saved earlier can never be returned.
        return if (ClusterPolicy.isHttpsRpc(custom)) custom else ClusterPolicy.defaultRpc(cluster)
    }

    /**
     * The trimmed URL is stored without validation. Saving "" makes rpcUrl return the cluster
     * default.
     */
    fun setCustomRpc(cluster: String, url: String) {
        prefs.edit().putString(rpcKey(cluster), url.trim()).apply()
    }

    /** Whether vibeman is connected automatically. On by default. */
    var autoConnectVibe: Boolean
        get() = prefs.getBoolean(KEY_AUTO_CONNECT, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_CONNECT, value).apply()

    /** Automatic sign-in with vibeman. Off by default. */
    var signInAutoVibe: Boolean
        get() = prefs.getBoolean(KEY_SIGNIN_AUTO, false)
        set(value) = prefs.edit().putBoolean(KEY_SIGNIN_AUTO, value).apply()

    /** Session length in days, normalized by SessionBook. */
    var sessionDays: Int
        get() = SessionBook.normalizeDays(prefs.getInt(KEY_SESSION_DAYS, 30))
        set(value) = prefs.edit()
            .putInt(KEY_SESSION_DAYS, SessionBook.normalizeDays(value))
            .apply()

    /** The live persistent grants; older name-only grants are migrated first. */
    fun sessions(now: Long = System.currentTimeMillis()): List<SiteSession> {
        migrateLegacySites(now)
        // A missing key decodes from null. Only grants that live() accepts at `now` are returned.
        return SessionBook.live(SessionBook.decode(prefs.getString(KEY_SESSIONS, null)), now)
    }

    /**
     * This is evaluated at the current time and goes through the same migration as sessions().
     */
    fun connectedSites(): Set<String> = sessions().map { it.origin }.toSet()

    /** Grants the origin a session for the current session length. */
    fun connectSite(origin: String, now: Long = System.currentTimeMillis(), wallet: String = "") {
        // sessions(now) migrates first and keeps only live grants, so each new grant also prunes
        // expired ones from storage.
        val grants = SessionBook.grant(sessions(now), origin, now, sessionDays, wallet)
        // The legacy set is removed in the same edit that writes the grants, so migrateLegacySites
        // cannot import those names a second time.
        prefs.edit().putString(KEY_SESSIONS, SessionBook.encode(grants)).remove(KEY_SITES).apply()
    }

    /**
     * This key is a literal rather than a companion constant. An unset or null value reads as "".
     */
    var copyWallet: String
        get() = prefs.getString("copy_wallet", "") ?: ""
        set(value) = prefs.edit().putString("copy_wallet", value).apply()

    fun revokeSite(origin: String) {
        // This reads the stored string directly instead of calling sessions(). Legacy names are
        // migrated first, but live() does not filter the list. The legacy set is removed in the same
        // edit.
        migrateLegacySites(System.currentTimeMillis())
        val grants = SessionBook.revoke(SessionBook.decode(prefs.getString(KEY_SESSIONS, null)), origin)
        prefs.edit().putString(KEY_SESSIONS, SessionBook.encode(grants)).remove(KEY_SITES).apply()
    }

    fun revokeAllSites() {
        // Both keys are cleared, so a later sessions() call finds no legacy names to migrate back
        // in.
        prefs.edit().remove(KEY_SESSIONS).remove(KEY_SITES).apply()
    }

    private fun migrateLegacySites(now: Long) {
        // Migration runs only while no encoded sessions exist. Once any grant string is written,
        // the legacy set is never read again.
        if (!prefs.getString(KEY_SESSIONS, null).isNullOrBlank()) return
        val legacy = prefs.getStringSet(KEY_SITES, emptySet()).orEmpty()
        if (legacy.isEmpty()) return
        // Each legacy origin is granted at the same `now` with the current sessionDays. The wallet
        // argument is left at its default.
        val migrated = legacy.fold(emptyList<SiteSession>()) { acc, origin ->
            SessionBook.grant(acc, origin, now, sessionDays)
        }
        prefs.edit().putString(KEY_SESSIONS, SessionBook.encode(migrated)).remove(KEY_SITES).apply()
    }

    /** Hides the balance figure. */
    var hideBalance: Boolean
        get() = prefs.getBoolean(KEY_HIDE, false)
        set(value) = prefs.edit().putBoolean(KEY_HIDE, value).apply()

    /** Public wallet address. */
    var publicAddress: String
        get() = prefs.getString(KEY_PUB, "") ?: ""
        set(value) = prefs.edit().putString(KEY_PUB, value).apply()

    /** Linked wallets, stored as a single string. */
    var linkedWallets: String
        get() = prefs.getString(KEY_LINKED, "") ?: ""
        set(value) = prefs.edit().putString(KEY_LINKED, value).apply()

    /** Day and opening value for the daily PnL. */
    var pnlDay: Long
        get() = prefs.getLong(KEY_PNL_DAY, 0L)
        set(value) = prefs.edit().putLong(KEY_PNL_DAY, value).apply()
    /**
     * SharedPreferences has no double type, so the value is stored as text. A missing or
     * unparseable value reads as 0.0.
     */
    var pnlSnapshot: Double
        get() = prefs.getString(KEY_PNL_SNAP, "")?.toDoubleOrNull() ?: 0.0
        set(value) = prefs.edit().putString(KEY_PNL_SNAP, value.toString()).apply()

    /** Practice mode and its simulated SOL balance, 10 by default. */
    var practice: Boolean
        get() = prefs.getBoolean(KEY_PRACTICE, false)
        set(value) = prefs.edit().putBoolean(KEY_PRACTICE, value).apply()
    /**
     * This is stored as text like pnlSnapshot. Both a missing value and an unparseable one read as
     * 10.0.
     */
    var practiceSol: Double
        get() = prefs.getString(KEY_PRACTICE_SOL, "10")?.toDoubleOrNull() ?: 10.0
        set(value) = prefs.edit().putString(KEY_PRACTICE_SOL, value.toString()).apply()

    /** Off by default. */
    var receiptAddress: Boolean
        get() = prefs.getBoolean(KEY_RECEIPT_ADDR, false)
        set(value) = prefs.edit().putBoolean(KEY_RECEIPT_ADDR, value).apply()

    /** Daily check-in streak; day 0 means never. */
    var checkDay: Long
        get() = prefs.getLong(KEY_CHECK_DAY, 0L)
        set(value) = prefs.edit().putLong(KEY_CHECK_DAY, value).apply()
    var checkStreak: Int
        get() = prefs.getInt(KEY_STREAK, 0)
        set(value) = prefs.edit().putInt(KEY_STREAK, value).apply()
    var checkedToday: String
        get() = prefs.getString(KEY_CHECKED, "") ?: ""
        set(value) = prefs.edit().putString(KEY_CHECKED, value).apply()

    /** Weekly recap marker. */
    var recapWeek: Long
        get() = prefs.getLong(KEY_RECAP_WEEK, 0L)
        set(value) = prefs.edit().putLong(KEY_RECAP_WEEK, value).apply()

    /** Off by default. */
    var followVibeMan: Boolean
        get() = prefs.getBoolean(KEY_FOLLOW, false)
        set(value) = prefs.edit().putBoolean(KEY_FOLLOW, value).apply()

    /** Trades already seen. */
    var seenTrades: String
        get() = prefs.getString(KEY_SEEN_TRADES, "") ?: ""
        set(value) = prefs.edit().putString(KEY_SEEN_TRADES, value).apply()

    /** Haptic feedback. On by default. */
    var haptics: Boolean
        get() = prefs.getBoolean(KEY_HAPTICS, true)
        set(value) = prefs.edit().putBoolean(KEY_HAPTICS, value).apply()

    /** Alert digest mode, normalized by AlertDigest; "instant" by default. */
    var digestMode: String
        get() = AlertDigest.normalize(prefs.getString(KEY_DIGEST, AlertDigest.INSTANT))
        set(value) = prefs.edit().putString(KEY_DIGEST, AlertDigest.normalize(value)).apply()

    /** Per-coin alert cap, clamped to 0..20. */
    var alertCoinCap: Int
        get() = prefs.getInt(KEY_CAP, 3).coerceIn(0, 20)
        set(value) = prefs.edit().putInt(KEY_CAP, value.coerceIn(0, 20)).apply()

    /** Held digest rows. */
    var digestLines: String
        get() = prefs.getString(KEY_DIGEST_LINES, "") ?: ""
        set(value) = prefs.edit().putString(KEY_DIGEST_LINES, value).apply()
    /**
     * The default is -1, not 0, so a bucket of 0 can be told apart from never having been set.
     */
    var digestBucket: Long
        get() = prefs.getLong(KEY_DIGEST_BUCKET, -1L)
        set(value) = prefs.edit().putLong(KEY_DIGEST_BUCKET, value).apply()

    /** Ledger of today's per-coin notices. */
    var coinSendsToday: String
        get() = prefs.getString(KEY_COIN_SENDS, "") ?: ""
        set(value) = prefs.edit().putString(KEY_COIN_SENDS, value).apply()

    /** Remembered default buy amount, normalized on read and write. */
    var defaultBuySol: String
        get() = BuyFlow.amount(prefs.getString(KEY_BUY, BuyFlow.DEFAULT_SOL))
        set(value) = prefs.edit().putString(KEY_BUY, BuyFlow.amount(value)).apply()

    /** Local notification controls. */
    var notifyPrices: Boolean
        get() = prefs.getBoolean(KEY_NOTIFY_PRICES, true)
        set(value) = prefs.edit().putBoolean(KEY_NOTIFY_PRICES, value).apply()
    var notifyPayments: Boolean
        get() = prefs.getBoolean(KEY_NOTIFY_PAY, true)
        set(value) = prefs.edit().putBoolean(KEY_NOTIFY_PAY, value).apply()

    /** Local push switch. On by default. */
    var pushEnabled: Boolean
        get() = prefs.getBoolean(KEY_PUSH, true)
        set(value) = prefs.edit().putBoolean(KEY_PUSH, value).apply()

    /** Whether the user has been asked about push. */
    var pushAsked: Boolean
        get() = prefs.getBoolean(KEY_PUSH_ASKED, false)
        set(value) = prefs.edit().putBoolean(KEY_PUSH_ASKED, value).apply()

    /** Tokens for vibeman and push registration. */
    var vibeToken: String
        get() = prefs.getString(KEY_VIBE_TOKEN, "") ?: ""
        set(value) = prefs.edit().putString(KEY_VIBE_TOKEN, value).apply()
    var pushToken: String
        get() = prefs.getString(KEY_PUSH_TOKEN, "") ?: ""
        set(value) = prefs.edit().putString(KEY_PUSH_TOKEN, value).apply()
    var pushRegistered: Boolean
        get() = prefs.getBoolean(KEY_PUSH_REG, false)
        set(value) = prefs.edit().putBoolean(KEY_PUSH_REG, value).apply()

    /** Last seen lamport balance. */
    var lastLamports: Long
        get() = prefs.getLong(KEY_LAMPORTS, 0L)
        set(value) = prefs.edit().putLong(KEY_LAMPORTS, value).apply()

    /** Last good balance string; local only. */
    var cachedBalance: String
        get() = prefs.getString(KEY_CACHED_BAL, "") ?: ""
        set(value) = prefs.edit().putString(KEY_CACHED_BAL, value).apply()

    /** Price-move alert threshold in percent, clamped to 1..100. */
    var alertPercent: Int
        get() = prefs.getInt(KEY_ALERT_PCT, 5).coerceIn(1, 100)
        set(value) = prefs.edit().putInt(KEY_ALERT_PCT, value.coerceIn(1, 100)).apply()

    /** The Settings name of [alertPercent]. */
    val priceMove: Int get() = alertPercent

    fun setPriceMove(percent: Int) {
        alertPercent = percent
    }

    /** Either 1 or 24; any other value becomes 24. */
    var alertWindowHours: Int
        get() = if (prefs.getInt(KEY_ALERT_WINDOW, 24) == 1) 1 else 24
        set(value) = prefs.edit().putInt(KEY_ALERT_WINDOW, if (value == 1) 1 else 24).apply()

    /** Whether alerts are synced. Off by default. */
    var alertSync: Boolean
        get() = prefs.getBoolean(KEY_ALERT_SYNC, false)
        set(value) = prefs.edit().putBoolean(KEY_ALERT_SYNC, value).apply()

    /** Time of the last alert update. */
    var alertUpdated: Long
        get() = prefs.getLong(KEY_ALERT_UPDATED, 0L)
        set(value) = prefs.edit().putLong(KEY_ALERT_UPDATED, value).apply()

    /** Time before which an alert retry should wait. */
    var alertRetryAt: Long
        get() = prefs.getLong(KEY_ALERT_RETRY, 0L)
        set(value) = prefs.edit().putLong(KEY_ALERT_RETRY, value).apply()

    /** Per-token escape hatch: muted mints make no price noise. */
    fun mutedPriceMints(): Set<String> = prefs.getStringSet(KEY_MUTED_PX, emptySet()) ?: emptySet()
    fun setPriceMuted(mint: String, muted: Boolean) {
        // The set returned by getStringSet must not be modified, so a copy is edited and written
        // back as a new set.
        val next = mutedPriceMints().toMutableSet()
        if (muted) next += mint else next -= mint
        prefs.edit().putStringSet(KEY_MUTED_PX, next).apply()
    }

    /** Last observed price per mint with its time; each line is mint|price|time. */
    fun priceBasis(): Map<String, Pair<Double, Long>> =
        prefs.getString(KEY_BASIS, "").orEmpty()
            .lineSequence()
            .mapNotNull { row ->
                val parts = row.split('|')
                // Rows without exactly three fields, or with an unparseable price or time, are
                // skipped. An empty stored string yields one blank row, which is dropped here. If
                // a mint repeats, toMap keeps the last row.
                if (parts.size != 3) null
                else parts[1].toDoubleOrNull()?.let { price ->
                    parts[2].toLongOrNull()?.let { recorded -> parts[0] to (price to recorded) }
                }
            }
            .toMap()
    /**
     * An empty map is written as "", which priceBasis reads back as an empty map.
     */
    fun savePriceBasis(rows: Map<String, Pair<Double, Long>>) {
        prefs.edit().putString(KEY_BASIS, rows.entries.joinToString("\n") {
            "${it.key}|${it.value.first}|${it.value.second}"
        }).apply()
    }

    /** Biometric signing switch with its failure counter and elapsed marker. */
    var biometricSign: Boolean
        get() = prefs.getBoolean(KEY_BIO_SIGN, false)
        set(value) = prefs.edit().putBoolean(KEY_BIO_SIGN, value).apply()
    var bioFails: Int
        get() = prefs.getInt(KEY_BIO_FAILS, 0)
        set(value) = prefs.edit().putInt(KEY_BIO_FAILS, value).apply()
    var bioElapsed: Long
        get() = prefs.getLong(KEY_BIO_ELAPSED, 0L)
        set(value) = prefs.edit().putLong(KEY_BIO_ELAPSED, value).apply()

    /** One-time coach mark. */
    var coachSeen: Boolean
        get() = prefs.getBoolean(KEY_COACH, false)
        set(value) = prefs.edit().putBoolean(KEY_COACH, value).apply()

    /** One-time help-tooltip ids (similar to coachSeen, but explicit tips). */
    var tipsSeen: Set<String>
        get() = (prefs.getStringSet(KEY_TIPS, emptySet()) ?: emptySet()).toSet()
        set(value) = prefs.edit().putStringSet(KEY_TIPS, value).apply()

    /** Last rendered portfolio, kept so it can be shown from cache. */
    var portfolioSnapshot: String
        get() = prefs.getString(KEY_SNAP, "") ?: ""
        set(value) = prefs.edit().putString(KEY_SNAP, value).apply()

    /** Hide dust-valued holdings. On by default. */
    var dustOff: Boolean
        get() = prefs.getBoolean(KEY_DUST, true)
        set(value) = prefs.edit().putBoolean(KEY_DUST, value).apply()

    /** Whether unverified tokens are shown. Off by default. */
    var showUnverified: Boolean
        get() = prefs.getBoolean(KEY_UNVERIFIED, false)
        set(value) = prefs.edit().putBoolean(KEY_UNVERIFIED, value).apply()

    var moodDismissed: Boolean
        get() = prefs.getBoolean(KEY_MOOD, false)
        set(value) = prefs.edit().putBoolean(KEY_MOOD, value).apply()

    /** Local watchlist of mints. */
    fun watchlist(): Set<String> = prefs.getStringSet(KEY_WATCH, emptySet()) ?: emptySet()
    fun toggleWatch(mint: String) {
        // This copies for the same reason as setPriceMuted. add() returns false when the mint is
        // already present, and then it is removed instead, so each call flips membership.
        val next = watchlist().toMutableSet()
        if (!next.add(mint)) next.remove(mint)
        prefs.edit().putStringSet(KEY_WATCH, next).apply()
    }
    fun setWatchlist(mints: Set<String>) = prefs.edit().putStringSet(KEY_WATCH, mints).apply()

    /** Local "hide this token" memory. */
    fun hiddenMints(): Set<String> = prefs.getStringSet(KEY_HIDDEN, emptySet()) ?: emptySet()
    fun hideMint(mint: String) {
        // `+` builds a new set. Hiding an already hidden mint writes the same contents again.
        prefs.edit().putStringSet(KEY_HIDDEN, hiddenMints() + mint).apply()
    }

    /** Mints the user reported, kept locally. */
    fun reportedMints(): Set<String> = prefs.getStringSet(KEY_REPORTED, emptySet()) ?: emptySet()
    fun reportMint(mint: String) =
        prefs.edit().putStringSet(KEY_REPORTED, reportedMints() + mint).apply()

    /** Named address book: "name|address" entries, sorted by name. */
    fun addressBook(): List<Pair<String, String>> = (prefs.getStringSet(KEY_BOOK, emptySet()) ?: emptySet())
        .mapNotNull { row ->
            val bits = row.split("|", limit = 2)
            // limit = 2 keeps any '|' inside the address. Rows with a blank name or address are
            // dropped.
            if (bits.size == 2 && bits[0].isNotBlank() && bits[1].isNotBlank()) bits[0] to bits[1] else null
        }
        .sortedBy { it.first }

    fun saveContact(name: String, address: String) {
        // '|' is stripped from the name because it is the separator addressBook splits on.
        val cleanName = name.trim().replace("|", "")
        if (cleanName.isBlank() || address.isBlank()) return
        // An existing entry whose name matches ignoring case is replaced. For example, saving
        // "Alice" removes a stored "alice".
        val rows = addressBook()
            .filterNot { it.first.equals(cleanName, ignoreCase = true) }
            .map { "${it.first}|${it.second}" }.toMutableSet()
        rows += "$cleanName|${address.trim()}"
        prefs.edit().putStringSet(KEY_BOOK, rows).apply()
    }

    /** Recent searches, newest first, de-duplicated at save time and capped at 8. */
    fun recentSearches(): List<String> = (prefs.getString(KEY_RECENT, "") ?: "").split("\n").filter { it.isNotBlank() }
    fun rememberSearch(query: String) {
        val clean = query.trim()
        // The query moves to the front, earlier copies are dropped, and the list is cut to 8. For
        // example, saving "sol" when the list is [a, sol, b] gives [sol, a, b].
        val next = (listOf(clean) + recentSearches().filter { it != clean }).take(8)
        prefs.edit().putString(KEY_RECENT, next.joinToString("\n")).apply()
    }

    /** Persistent password failure counter and lockout time. */
    fun rateLimit(): PasswordRateLimit =
        PasswordRateLimit(prefs.getInt(KEY_FAILS, 0), prefs.getLong(KEY_UNTIL, 0L))

    /**
     * Both fields go in one edit, so the failure count and lockout time are written together.
     */
    fun saveRateLimit(limit: PasswordRateLimit) {
        prefs.edit()
            .putInt(KEY_FAILS, limit.failures)
            .putLong(KEY_UNTIL, limit.lockedUntilMs)
            .apply()
    }

    /**
     * There is one key per cluster, for example "rpc_mainnet".
     */
    private fun rpcKey(cluster: String): String = "rpc_$cluster"

    /**
     * These strings are the persisted key names. Renaming one leaves the value saved under the old
     * name unread.
     */
    companion object {
        private const val KEY_CLUSTER = "cluster"
        private const val KEY_LOCK = "autolock"
        private const val KEY_BACKUP = "backup_ok"
        private const val KEY_SKIP = "backup_skip"
        private const val KEY_NUDGE = "backup_nudge_off"
        private const val KEY_CRASH = "crash_opt_in"
        private const val KEY_TOUR = "tour_seen"
        private const val KEY_AUTO_CONNECT = "auto_connect_vibe"
        private const val KEY_SIGNIN_AUTO = "signin_auto_vibe"
        private const val KEY_SESSION_DAYS = "session_days"
        private const val KEY_SESSIONS = "sessions"
        /**
         * This is the legacy name-only set. It is read only by migrateLegacySites and removed
         * whenever grants are written.
         */
        private const val KEY_SITES = "sites"
        private const val KEY_HIDE = "hide_balance"
        private const val KEY_PUB = "public_address"
        private const val KEY_WATCH = "watchlist"
        private const val KEY_HIDDEN = "hidden_mints"
        private const val KEY_REPORTED = "reported_mints"
        private const val KEY_BOOK = "address_book"
        private const val KEY_RECENT = "recent_search"
        private const val KEY_UNVERIFIED = "show_unverified"
        private const val KEY_MOOD = "mood_dismissed"
        private const val KEY_FAILS = "pw_fails"
        private const val KEY_UNTIL = "pw_until"
        private const val KEY_BIO_SIGN = "bio_sign"
        private const val KEY_BIO_FAILS = "bio_fails"
        private const val KEY_BIO_ELAPSED = "bio_elapsed"
        private const val KEY_COACH = "coach_seen"
        private const val KEY_TIPS = "help_tips_seen"
        private const val KEY_SNAP = "portfolio_snapshot"
        private const val KEY_DUST = "dust_off"
        private const val KEY_LINKED = "linked_wallets"
        private const val KEY_PNL_DAY = "pnl_day"
        private const val KEY_PNL_SNAP = "pnl_snapshot"
        private const val KEY_PRACTICE = "practice"
        private const val KEY_PRACTICE_SOL = "practice_sol"
        private const val KEY_RECEIPT_ADDR = "receipt_address"
        private const val KEY_CHECK_DAY = "check_day"
        private const val KEY_STREAK = "check_streak"
        private const val KEY_CHECKED = "checked_today"
        private const val KEY_RECAP_WEEK = "recap_week"
        private const val KEY_FOLLOW = "follow_vibeman"
        private const val KEY_SEEN_TRADES = "seen_trades"
        private const val KEY_HAPTICS = "haptics"
        private const val KEY_DIGEST = "digest_mode"
        private const val KEY_CAP = "alert_coin_cap"
        private const val KEY_DIGEST_LINES = "digest_lines"
        private const val KEY_DIGEST_BUCKET = "digest_bucket"
        private const val KEY_COIN_SENDS = "coin_sends"
        private const val KEY_BUY = "default_buy_sol"
        private const val KEY_NOTIFY_PRICES = "notify_prices"
        private const val KEY_NOTIFY_PAY = "notify_payments"
        private const val KEY_PUSH = "push_enabled"
        private const val KEY_PUSH_ASKED = "push_asked"
        private const val KEY_VIBE_TOKEN = "vibe_token"
        private const val KEY_PUSH_TOKEN = "push_token"
        private const val KEY_PUSH_REG = "push_registered"
        private const val KEY_LAMPORTS = "last_lamports"
        private const val KEY_CACHED_BAL = "cached_balance"
        private const val KEY_ALERT_PCT = "alert_percent"
        private const val KEY_ALERT_WINDOW = "alert_window_h"
        private const val KEY_ALERT_SYNC = "alert_sync"
        private const val KEY_ALERT_UPDATED = "alert_updated"
        private const val KEY_ALERT_RETRY = "alert_retry_at"
        private const val KEY_MUTED_PX = "muted_price_mints"
        private const val KEY_BASIS = "price_basis"
    }
}
