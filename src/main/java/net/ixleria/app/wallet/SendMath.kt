package net.ixleria.app.wallet

/**
 * Pure send arithmetic. No Android, no network, no state: the lamport math and
 * address checks live here instead of inside the UI.
 */
object SendMath {
    /** A conservative per-transaction fee reserve, in lamports. */
    const val FEE_LAMPORTS = 5000L

    /** The most SOL you can send and still keep the fee reserve. */
    fun maxSol(balanceLamports: Long): Double {
        // A balance below the fee gives 0 rather than a negative amount. For example,
        // 1_000_005_000 lamports gives 1.0 SOL.
        val spendable = (balanceLamports - FEE_LAMPORTS).coerceAtLeast(0L)
        return spendable / Solana.LAMPORTS_PER_SOL.toDouble()
    }

    /** Lamports left after sending [amountSol] and the fee reserve. Negative means you can't afford it. */
    fun remainingLamports(balanceLamports: Long, amountSol: Double): Long {
        // Negative amounts count as zero, and toLong truncates, so fractions of a lamport are
        // dropped. For example, 0.5 SOL becomes 500_000_000.
        val sending = (amountSol.coerceAtLeast(0.0) * Solana.LAMPORTS_PER_SOL).toLong()
        return balanceLamports - sending - FEE_LAMPORTS
    }

    /** A user-facing message when the balance can't even cover the fee. */
    fun feeMessage(balanceLamports: Long): String? =
        if (balanceLamports < FEE_LAMPORTS) "Not enough SOL for fees." else null

    /** Drops the fee message from a banner; any other message is kept as is. */
    fun keepBanner(message: String?): String? =
        if (message == "Not enough SOL for fees.") null else message

    /** Structural Solana base58 shape check (32-44 chars, base58 alphabet). */
    fun validAddress(raw: String): Boolean =
        raw.trim().matches(Regex("[1-9A-HJ-NP-Za-km-z]{32,44}"))

    /** Whether the input looks like a .sol name rather than a raw address. */
    fun isSolName(raw: String): Boolean {
        val t = raw.trim()
        if (!t.endsWith(".sol", ignoreCase = true)) return false
        // Five is the shortest form, "a.sol". Any whitespace inside the name rejects it.
        return t.length in 5..36 && t.none(Char::isWhitespace)
    }

    /** Dollars for an amount at a USD price, never negative. */
    fun toUsd(amount: Double, priceUsd: Double): Double =
        amount.coerceAtLeast(0.0) * priceUsd.coerceAtLeast(0.0)

    /** The token amount for a dollar value at a USD price. Zero when there is no price. */
    fun fromUsd(usd: Double, priceUsd: Double): Double {
        // A zero or negative price returns 0 instead of dividing by zero or giving a negative
        // amount.
        if (priceUsd <= 0.0) return 0.0
        return usd.coerceAtLeast(0.0) / priceUsd
    }
}
