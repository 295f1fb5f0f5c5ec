package net.ixleria.app.wallet

/**
 * Pure basis logic. Unrealized P&L = current market value − cost of the bags that have a
 * cost basis. Bags without one show as "unknown" and are excluded from the total.
 *
 * Basis kinds:
 *   FULL      — known buys cover (nearly) the whole bag
 *   PARTIAL   — some of the bag has a known buy basis → P&L on that known basis only
 *   MANUAL    — you typed your own total cost → price × held − cost
 * Estimated/unknown only when there is no known same-mint buy basis:
 *   ESTIMATED — receipt-priced lots → labeled as an estimate
 *   UNKNOWN   — nothing to derive → excluded from the total
 */
object PnlBasis {

    fun rows(
        held: Map<String, Double>,
        prices: Map<String, Double>,
        symbols: Map<String, String>,
        purchases: List<Purchase>,
        receipts: List<Receipt>,
        manual: Map<String, Double>,
    ): List<PnlRow> = held.map { (mint, qty) ->
        val price = prices[mint] ?: 0.0
        val symbol = symbols[mint] ?: mint.take(4)
        // Only positive lots count, so a positive buyQty means the division below never divides by
        // zero.
        val bought = purchases.filter { it.mint == mint && it.qty > 0 && it.costUsd > 0 }
        val buyQty = bought.sumOf { it.qty }
        val buyCost = bought.sumOf { it.costUsd }

        val man = manual[mint]
        when {
            // Manual cost takes priority over buys and applies to the whole held quantity.
            man != null && man > 0 && qty > 0 ->
                PnlRow(mint, symbol, qty, price, qty, man, BasisKind.MANUAL, "Manual cost")
            buyQty > 0 && qty > 0 -> {
                val covered = minOf(qty, buyQty)
                // Prorates buy cost over the held tokens. For example, bought 10 for $50 and
                // holding 4 gives a cost of 4 / 10 × 50 = $20.
                val costOfCovered = covered / buyQty * buyCost
                // Within 2% counts as fully covered. For example, holding 100 with 98 covered
                // gives FULL.
                val full = covered >= qty * 0.98
                PnlRow(
                    mint, symbol, qty, price, covered, costOfCovered,
                    if (full) BasisKind.FULL else BasisKind.PARTIAL,
                    if (full) "From your buys" else "Covers part of this bag. The rest has no known cost.",
                )
            }
            else -> {
                val rec = receipts.filter { it.mint == mint && it.qty > 0 && (it.marketUsd ?: 0.0) > 0 }
                val rq = rec.sumOf { it.qty }
                val rv = rec.sumOf { it.qty * (it.marketUsd ?: 0.0) }
                if (rq > 0 && qty > 0) {
                    val covered = minOf(qty, rq)
                    // Average receipt price times covered tokens. For example, 5 tokens at $2 plus
                    // 5 at $4 gives $30 over 10 tokens, so holding 6 gives $18.
                    PnlRow(mint, symbol, qty, price, covered, rv * (covered / rq),
                        BasisKind.ESTIMATED, "Estimated from receipt price")
                } else {
                    // Also reached when held quantity is zero or less, even if buys exist.
                    PnlRow(mint, symbol, qty, price, 0.0, 0.0, BasisKind.UNKNOWN, "No buys found")
                }
            }
        }
    }

    /** Sums unrealized P&L over the rows that have one. Returns null if none has. */
    fun total(rows: List<PnlRow>): Double? {
        val known = rows.mapNotNull { it.unrealized }
        // Null separates "nothing known" from a true total of zero.
        return if (known.isEmpty()) null else known.sum()
    }
}
