package net.ixleria.app.wallet

/** Pure recap logic. Weeks are counted from the epoch in fixed seven-day blocks. */
object WeeklyRecap {
    private const val WEEK_MS = 7L * 24 * 3600 * 1000

    /** Number of whole weeks since the epoch. */
    fun weekId(nowMs: Long): Long = nowMs / WEEK_MS

    /** Due when saved != 0 AND saved != current week. */
    fun due(savedWeek: Long, nowMs: Long): Boolean =
        savedWeek != 0L && savedWeek != weekId(nowMs)

    fun text(daily: String, streak: Int): String =
        "Your week on Vibe. $daily Vibe Checks in a row: $streak. Not financial advice."
}
