package net.ixleria.app.wallet

/** Local Vibe Check streak state, counted in days. */
object CheckStreak {
    /** Streak after a check on [today], given the previous check day.
     *  Same day keeps it; the next day grows it; a longer gap resets to 1. */
    fun next(lastDay: Long, streak: Int, today: Long): Int = when (lastDay) {
        today -> streak
        // With lastDay 9 and today 10, streak 3 becomes 4. A lastDay of 8, or one after today,
        // gives 1.
        today - 1 -> streak + 1
        else -> 1
    }

    /** Label for a swap that followed a check. */
    fun badge(checked: Boolean): String? = if (checked) "Checked Vibe Check first" else null
}
