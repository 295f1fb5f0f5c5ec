package net.ixleria.app.wallet

/**
 * Alert digests. These are the pure rules - no Android deps.
 * Instant alerts fire as they happen; hourly/daily alerts are buffered
 * and delivered once per period.
 */
object AlertDigest {
    const val INSTANT = "instant"
    const val HOURLY = "hourly"
    const val DAILY = "daily"

    val modes = listOf(INSTANT, HOURLY, DAILY)

    /** Clamp any unknown, garbage or missing setting to a known mode (never silently drop alerts). */
    fun normalize(mode: String?): String = if (mode in modes) mode!! else INSTANT

    /** The period bucket an alert belongs to: alerts in the SAME bucket digest together. */
    fun bucket(mode: String, nowMs: Long): Long = when (normalize(mode)) {
        // Epoch-hour index: 7_200_000 ms gives bucket 2.
        HOURLY -> nowMs / 3_600_000L
        // Epoch-day index, so days roll over at UTC midnight, not local midnight.
        DAILY -> nowMs / 86_400_000L
        else -> nowMs // instant never batches - each alert is its own bucket
    }

    /** True while today's count is under a positive cap. */
    fun underCap(sentToday: Int, cap: Int): Boolean = cap > 0 && sentToday < cap

    /** Whether this mode buffers alerts for a later digest rather than firing now. */
    fun holdForLater(mode: String): Boolean = normalize(mode) != INSTANT

    /** Whether the open period should flush: the stored bucket differs from the
    current one (a period has rolled over) and ours is a buffering mode. */
    fun flushDue(mode: String, lastBucket: Long, nowMs: Long): Boolean {
        // Instant mode never buffers, so it has nothing to flush.
        if (!holdForLater(mode)) return false
        // Any difference flushes, including when the clock moves backwards.
        return bucket(mode, nowMs) != lastBucket
    }

    /** One digest string from the buffered headlines - blank ones dropped, at most
    eight shown, plus a count of the rest so the notification stays short. */
    fun summary(lines: List<String>): String {
        val clean = lines.map { it.trim() }.filter { it.isNotBlank() }
        if (clean.isEmpty()) return ""
        // Ten headlines give eight lines plus "+2 more".
        val shown = clean.take(8)
        val more = clean.size - shown.size
        val body = shown.joinToString("\n")
        return if (more > 0) "$body\n+$more more" else body
    }
}
