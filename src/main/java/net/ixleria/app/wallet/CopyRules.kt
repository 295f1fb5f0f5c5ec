/*
 * Holds pure, stateless copy-trading rules. consider gates an incoming call against its Limits and
 * Holding, and validate checks TxFacts read from a transaction before signing. Both return a
 * Decision: Allow, or Skip with a readable reason. pnlPercent and trigger evaluate an open
 * position and return null when they cannot decide. None of them touch shared mutable state, so
 * callers may use them in any order.
 */
package net.ixleria.app.wallet

/**
 * Pure decisions copy trading makes about calls, transactions and positions.
 *
 *  - [consider] gates an incoming call (deduplicate, size, Vibe Check,
 *    liquidity, and the per-day and open-exposure caps).
 *  - [validate] reads the facts of a transaction and decides whether the
 *    vault may sign it.
 *  - [pnlPercent] and [trigger] compute a position's P&L and whether it has
 *    reached a take-profit or stop-loss.
 */
object CopyRules {

    const val JUPITER = "JUP6LkbZbjS1jKKwapdHNy74zcZ3tLUZoi5QNyVTaV4"
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    const val GRANT_MS = 7L * 24 * 60 * 60 * 1000
    const val LIQUIDITY_FLOOR_USD = 25_000.0
    /**
     * Lamports validate tolerates above the buy size for fees; it is also the most SOL a sell may
     * spend.
     */
    const val FEE_HEADROOM_LAMPORTS = 20_000_000L

    /**
     * validate rejects any transaction that names a program id outside this set.
     */
    val allowedPrograms = setOf(
        JUPITER,
        "ComputeBudget111111111111111111111111111111",
        "11111111111111111111111111111111",
        ClusterPolicy.TOKEN_PROGRAM,
        ClusterPolicy.TOKEN_2022,
        "ATokenGPvbdGVxr1b2hvZbsiqW5xWH25efTNsLJA8knL",
        "MemoSq4gqABAXKb96qnH8TysNcWxMyWCqXgDLGmfcHr",
        "whirLbMiicVdio4qvUfM5KAg6Ct8VwpYzGff3uctyCc",
        "675kPX9MHTjS2zt1qfr1NYHuzeLXfQM9H24wFSUt1Mp8",
        "CAMMCzo5YL8w4VFF8KVHrK22GGUsp5VTaW7grrKgrWqK",
        "CPMMoo8L3F4NbTegBCKVNunggL7H1ZpdTHKxQB5qKP1C",
        "LBUZKhRxPF3XUpBCjp4YzTKgLccjZhTSDM9YuVaPwxo",
        "Eo7WjKq67rjJQSZxS6z3YkapzY3eMj6Xy8X5EQVn5UaB",
        "9W959DqEETiGZocYWCQPaJ6sBmUzgfxXfqGeTEdp3aQP",
    )

    /** True once [armedUntil] is no longer after [now]. */
    fun expired(now: Long, armedUntil: Long): Boolean = armedUntil <= now

    /** "Armed · expires in 6d", or "Off" once it has run out. */
    fun armLabel(armedUntil: Long, now: Long): String {
        if (armedUntil <= now) return "Off"
        val day = 24 * 60 * 60 * 1000L
        // Ceiling division, so a partial day counts as a whole one: 1 ms left shows 1d, and six
        // days plus 1 ms shows 7d.
        val days = (armedUntil - now + day - 1) / day
        return "Armed · expires in ${days}d"
    }

    data class Preset(val name: String, val buy: Double, val day: Double, val exposure: Double)

    val presets = listOf(
        Preset("Careful", 0.02, 0.10, 0.25),
        Preset("Balanced", 0.05, 0.20, 0.50),
        Preset("Aggressive", 0.10, 0.50, 1.50),
    )

    data class Limits(
        val buySol: Double,
        val maxDaySol: Double,
        val maxExposureSol: Double,
        val minScore: Int,
    )

    /**
     * Snapshot of what was already copied; consider skips a call whose id or mint is already in
     * these sets.
     */
    data class Holding(
        val spentTodaySol: Double,
        val exposureSol: Double,
        val mints: Set<String>,
        val callIds: Set<String>,
    )

    sealed class Decision {
        data object Allow : Decision()
        data class Skip(val reason: String) : Decision()
    }

    /**
     * when takes the first matching branch, so branch order decides which reason is reported; a
     * repeated call id is reported even if its score is also too low.
     */
    fun consider(
        callId: String,
        mint: String,
        score: Int?,
        liquidityUsd: Double?,
        limits: Limits,
        holding: Holding,
    ): Decision = when {
        callId.isBlank() || mint.isBlank() -> Decision.Skip("The call has no id or mint.")
        callId in holding.callIds -> Decision.Skip("This call was already handled.")
        mint in holding.mints -> Decision.Skip("This mint was already copied.")
        limits.buySol <= 0 -> Decision.Skip("Buy size is zero.")
        score == null -> Decision.Skip("No Vibe Check score.")
        score < limits.minScore -> Decision.Skip("Vibe Check $score is under ${limits.minScore}.")
        liquidityUsd == null -> Decision.Skip("Liquidity is unknown.")
        liquidityUsd < LIQUIDITY_FLOOR_USD -> Decision.Skip("Liquidity is under $${LIQUIDITY_FLOOR_USD.toLong()}.")
        // The 1e-9 slack keeps floating-point rounding from rejecting a buy that lands exactly on
        // the cap, e.g. 0.15 spent plus 0.05 against a 0.20 cap.
        holding.spentTodaySol + limits.buySol > limits.maxDaySol + 1e-9 ->
            Decision.Skip("This buy would pass the daily SOL cap.")
        holding.exposureSol + limits.buySol > limits.maxExposureSol + 1e-9 ->
            Decision.Skip("This buy would pass the exposure cap.")
        else -> Decision.Allow
    }

    /** Facts read from a transaction before it is signed. */
    data class TxFacts(
        val programIds: List<String>,
        val feePayer: String,
        val user: String,
        val solFromUserLamports: Long,
        val accounts: List<String>,
        val canSign: Boolean,
        val blockReason: String,
    )

    enum class Side { BUY, SELL }

    /**
     * Each check returns Skip at once on failure, so later checks assume the earlier ones passed.
     */
    fun validate(side: Side, mint: String, buyLamports: Long, facts: TxFacts): Decision {
        if (!facts.canSign) {
            return Decision.Skip(facts.blockReason.ifBlank { "The vault refused this transaction." })
        }
        if (facts.feePayer != facts.user) {
            return Decision.Skip("The fee payer is not this wallet.")
        }
        if (facts.programIds.isEmpty()) {
            return Decision.Skip("The transaction has no programs.")
        }
        // One unlisted program rejects the whole transaction, even when the JUPITER id is also
        // present.
        facts.programIds.firstOrNull { it !in allowedPrograms }?.let {
            return Decision.Skip("Route uses a program copy trading does not sign.")
        }
        if (!facts.programIds.contains(JUPITER)) {
            return Decision.Skip("This is not a Jupiter swap.")
        }
        if (!facts.accounts.contains(mint)) {
            return Decision.Skip("The signaled mint is not in the transaction.")
        }
        // For a 50,000,000-lamport buy the cap is 70,000,000; a spend of zero or less is treated
        // as unreadable, not free.
        val cap = buyLamports + FEE_HEADROOM_LAMPORTS
        return when (side) {
            Side.BUY -> when {
                facts.solFromUserLamports <= 0 -> Decision.Skip("Could not see the SOL spend.")
                facts.solFromUserLamports > cap -> Decision.Skip("SOL spend is above the buy size.")
                else -> Decision.Allow
            }
            Side.SELL ->
                if (facts.solFromUserLamports > FEE_HEADROOM_LAMPORTS)
                    Decision.Skip("A sell must not spend the buy size in SOL.")
                else Decision.Allow
        }
    }

    /**
     * Converts token value to SOL through both USD prices: 1,000 tokens at $0.30 with SOL at $150
     * is 2 SOL, so 1 SOL in gives 100.0.
     */
    fun pnlPercent(solIn: Double, tokens: Double, priceUsd: Double?, solUsd: Double?): Double? {
        if (priceUsd == null || solUsd == null) return null
        if (solIn <= 0 || tokens <= 0 || solUsd <= 0) return null
        val valueSol = tokens * priceUsd / solUsd
        return (valueSol - solIn) / solIn * 100
    }

    fun trigger(entryUsd: Double, priceUsd: Double, takeProfitPct: Double?, stopLossPct: Double?): String? {
        if (entryUsd <= 0 || priceUsd <= 0) return null
        // Null, zero or negative percentages disable that side; with entry $1.00 and a 20%
        // take-profit, any price of $1.20 or more returns Take-profit.
        takeProfitPct?.takeIf { it > 0 }?.let {
            if (priceUsd >= entryUsd * (1 + it / 100)) return "Take-profit"
        }
        stopLossPct?.takeIf { it > 0 }?.let {
            // With entry $1.00 and a 30% stop-loss, a price of $0.70 or less returns Stop-loss.
            if (priceUsd <= entryUsd * (1 - it / 100)) return "Stop-loss"
        }
        return null
    }
}
