package net.ixleria.app.wallet

/**
 * unrealized is null unless basisQty, costUsd and price are all positive. For example, 4 tokens at
 * $6 with $20 cost gives +$4.
 */
data class PnlRow(
    val mint: String,
    val symbol: String,
    val held: Double,      // tokens held
    val price: Double,     // USD per token (may be 0)
    val basisQty: Double,  // tokens with a known cost (0 = unknown)
    val costUsd: Double,   // cost of those tokens
    val kind: BasisKind,
    val label: String,
) {
    /** Market value of this bag (0 if unpriced). */
    val valueUsd: Double get() = held * price
    /** Unrealized P&L on the covered tokens: market − cost. null without a cost basis or price. */
    val unrealized: Double? get() =
        if (basisQty > 0.0 && costUsd > 0.0 && price > 0.0) price * basisQty - costUsd
        else null
}
