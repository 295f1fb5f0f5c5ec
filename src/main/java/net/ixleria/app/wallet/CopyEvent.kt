package net.ixleria.app.wallet

/** One line of the copy-trading ledger: a buy, a skip or an exit. */
data class CopyEvent(
    val at: Long,
    val symbol: String,
    val mint: String,
    val kind: String,
    val sol: Double,
    val note: String,
)
