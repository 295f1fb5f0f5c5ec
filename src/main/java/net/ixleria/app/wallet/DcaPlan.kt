package net.ixleria.app.wallet

/** One saved recurring buy: spend [sol] SOL on [mint]. */
data class DcaPlan(val id: String, val mint: String, val symbol: String, val sol: Double)
