/*
 * Holds copy mode settings together with running state: today's spend, open positions, an event
 * log and the call ids already seen. It converts these into the CopyRules inputs.
 */
package net.ixleria.app.wallet

/** The persisted copy mode config. */
data class CopyConfig(
    val armedUntil: Long = 0L,
    val armed: Boolean = false,
    val buySol: Double = 0.05,
    val maxDaySol: Double = 0.20,
    val maxExposureSol: Double = 0.50,
    val minScore: Int = 70,
    val slippageBps: Int = 100,
    val takeProfitPct: Double? = null,
    val stopLossPct: Double? = null,
    val disclosure: Boolean = false,
    val dayKey: String = "",
    val spentToday: Double = 0.0,
    val positions: List<CopyPosition> = emptyList(),
    val events: List<CopyEvent> = emptyList(),
    val callIds: Set<String> = emptySet(),
) {
    /**
     * Carries only the spending caps and minimum score. Slippage and the exit percentages are not
     * included.
     */
    fun limits(): CopyRules.Limits =
        CopyRules.Limits(buySol, maxDaySol, maxExposureSol, minScore)

    /**
     * Exposure is the sum of solIn over open positions, e.g. 0.05 and 0.1 give 0.15. The mints are
     * collapsed into a set.
     */
    fun holding(): CopyRules.Holding =
        CopyRules.Holding(
            spentTodaySol = spentToday,
            exposureSol = positions.sumOf { it.solIn },
            mints = positions.map { it.mint }.toSet(),
            callIds = callIds,
        )
}
