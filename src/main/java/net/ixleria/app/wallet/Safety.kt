package net.ixleria.app.wallet

/**
 * The pure risk-warning policy for the confirm screen. These warnings are
 * ADVISORY: nothing here blocks sending.
 */
object Safety {

    /** The facts a risk warning is derived from. Every field is optional. */
    data class Facts(
        val score: Int? = null,
        val freezeAuthority: Boolean = false,
        val mintAuthority: Boolean = false,
        val liquidityUsd: Double? = null,
    )

    /** Below this Vibe Check score the token is flagged. */
    const val LOW_SCORE = 40

    /** Below this liquidity (USD) the token is flagged. */
    const val LOW_LIQUIDITY_USD = 10_000.0

    /**
     * Build the advisory warning text, or `null` when there is nothing to warn
     * about. The individual issues are joined into one line.
     */
    fun warning(facts: Facts): String? {
        val issues = buildList {
            if (facts.score != null && facts.score < LOW_SCORE) {
                add("Vibe Check ${facts.score}/100 is under $LOW_SCORE.")
            }
            if (facts.freezeAuthority) add("This token can freeze accounts.")
            if (facts.mintAuthority) add("The mint authority is still on.")
            if (facts.liquidityUsd != null && facts.liquidityUsd < LOW_LIQUIDITY_USD) {
                add("Liquidity is under $${LOW_LIQUIDITY_USD.toLong()}.")
            }
        }
        if (issues.isEmpty()) return null
        return issues.joinToString(separator = " ")
    }

    /**
     * Whether a token account carries a live token delegation: a delegate is set
     * and the raw delegated amount (for example "0" or "5000000") is above zero.
     * A blank or unparseable value reads as none.
     */
    fun delegated(delegate: String?, delegatedRaw: String?): Boolean {
        if (delegate.isNullOrBlank()) return false
        val raw = delegatedRaw?.toLongOrNull() ?: 0L
        return raw > 0L
    }
}
