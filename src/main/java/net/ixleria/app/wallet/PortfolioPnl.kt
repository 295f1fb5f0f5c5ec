/*
 * Merges PnL rows that share a mint across books into one row per mint, summing held quantity,
 * basis quantity and cost, then totals value and the day-over-day change.
 */
package net.ixleria.app.wallet

/** Combines mint-level PnL rows across books. */
object PortfolioPnl {
    data class Book(val label: String, val rows: List<PnlRow>)

    fun combined(books: List<Book>): List<PnlRow> =
        books.flatMap { book -> book.rows.map { book.label to it } }
            .groupBy { it.second.mint }
            .map { (mint, rows) ->
                val r = rows.map { it.second }
                val totalBasis = r.sumOf { it.basisQty }
                val totalCost = r.sumOf { it.costUsd }
                // Symbol falls back to the mint's first four characters, and price is the first
                // positive price or 0.0.
                PnlRow(
                    mint = mint,
                    symbol = r.firstOrNull { it.symbol.isNotBlank() }?.symbol ?: mint.take(4),
                    held = r.sumOf { it.held },
                    price = r.firstOrNull { it.price > 0 }?.price ?: 0.0,
                    basisQty = totalBasis,
                    costUsd = totalCost,
                    kind = when {
                        // Precedence is ESTIMATED first, then all UNKNOWN, then any PARTIAL, else
                        // FULL; for example, UNKNOWN plus FULL gives FULL.
                        r.any { it.kind == BasisKind.ESTIMATED } -> BasisKind.ESTIMATED
                        r.all { it.kind == BasisKind.UNKNOWN } -> BasisKind.UNKNOWN
                        r.any { it.kind == BasisKind.PARTIAL } -> BasisKind.PARTIAL
                        else -> BasisKind.FULL
                    },
                    // Any estimated row marks the combined basis as estimated.
                    label = if (r.any { it.kind == BasisKind.ESTIMATED })
                        "Estimated from receipt price" else r.first().label,
                )
            }

    fun value(rows: List<PnlRow>): Double = rows.sumOf { it.valueUsd }

    /**
     * Null unless the previous value is positive, so a first or zero reading shows no change; for
     * example, 120 after 100 gives 20.
     */
    fun dailyChange(previous: Double?, current: Double): Double? =
        if (previous == null || previous <= 0.0) null else current - previous
}
