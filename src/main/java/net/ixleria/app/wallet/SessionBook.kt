package net.ixleria.app.wallet

/**
 * The pure rules for site sessions. No Android, no storage, no clock: every
 * input is explicit.
 */
object SessionBook {
    /**
     * This is 86_400_000 ms.
     */
    const val DAY_MS = 24L * 60 * 60 * 1000

    /** Only 1, 7 or 30 days are allowed; anything else becomes 30. */
    fun normalizeDays(days: Int): Int = when (days) {
        // Zero, negative and any other count fall back to 30.
        1, 7, 30 -> days
        else -> 30
    }

    /** A session granted now expires this many days out. Never extended by use. */
    fun expiresAt(grantedAt: Long, days: Int): Long = grantedAt + normalizeDays(days) * DAY_MS

    /** A session is live only strictly before its expiry. */
    fun isLive(session: SiteSession, now: Long): Boolean = now < session.expiresAt

    /**
     * A session at exactly its expiry is already dropped.
     */
    fun live(sessions: List<SiteSession>, now: Long): List<SiteSession> =
        sessions.filter { isLive(it, now) }

    /**
     * Granting an origin replaces its session with a fresh expiry from now,
     * keeping the original grant time and the existing wallet pin unless a new
     * one is given.
     */
    fun grant(
        sessions: List<SiteSession>,
        origin: String,
        now: Long,
        days: Int,
        wallet: String = "",
    ): List<SiteSession> {
        // Every entry for the origin is removed first, so a grant leaves exactly one per origin,
        // appended at the end.
        val others = sessions.filterNot { it.origin == origin }
        // If duplicates exist, the first one supplies the grant time and the wallet pin.
        val existing = sessions.firstOrNull { it.origin == origin }
        // Re-granting keeps the first grant time, but expiry counts from now. For example, 7 days
        // gives now + 604_800_000.
        val grantedAt = existing?.grantedAt ?: now
        // A blank wallet argument keeps the existing pin, or empty if there is none.
        val pinned = if (wallet.isNotBlank()) wallet else existing?.wallet.orEmpty()
        return others + SiteSession(
            origin = origin,
            grantedAt = grantedAt,
            expiresAt = expiresAt(now, days),
            lastUsed = now,
            wallet = pinned,
        )
    }

    /** Touching records activity without extending the session. */
    fun touch(sessions: List<SiteSession>, origin: String, now: Long): List<SiteSession> =
        sessions.map { if (it.origin == origin) it.copy(lastUsed = now) else it }

    fun revoke(sessions: List<SiteSession>, origin: String): List<SiteSession> =
        sessions.filterNot { it.origin == origin }

    /** Longhand encode: origin \t grantedAt \t expiresAt \t lastUsed \t wallet. */
    fun encode(sessions: List<SiteSession>): String = sessions.joinToString("\n") {
        "${it.origin}\t${it.grantedAt}\t${it.expiresAt}\t${it.lastUsed}\t${it.wallet}"
    }

    /**
     * Longhand decode. Lines with fewer than three fields or unparseable times
     * are dropped. A missing lastUsed falls back to grantedAt and a missing
     * wallet pin to empty.
     */
    fun decode(raw: String?): List<SiteSession> {
        // Null or blank input yields no sessions.
        if (raw.isNullOrBlank()) return emptyList()
        return raw.lineSequence().mapNotNull { line ->
            val parts = line.split('\t')
            // Fields are split on raw tabs and lines, so an origin or wallet must not contain
            // either. Origin, grantedAt and expiresAt are required.
            if (parts.size < 3) return@mapNotNull null
            val grantedAt = parts[1].toLongOrNull() ?: return@mapNotNull null
            val expiresAt = parts[2].toLongOrNull() ?: return@mapNotNull null
            // Older lines without lastUsed fall back to grantedAt.
            val lastUsed = parts.getOrNull(3)?.toLongOrNull() ?: grantedAt
            val wallet = parts.getOrNull(4).orEmpty()
            SiteSession(parts[0], grantedAt, expiresAt, lastUsed, wallet)
        }.toList()
    }
}
