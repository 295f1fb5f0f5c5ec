package net.ixleria.app.wallet

/** One watchlist alert request. */
data class WatchAlert(
    val mint: String,
    val symbol: String = "",
    val basis: Double? = null,
    val percent: Double? = null,
    val target: Double? = null,
    val below: Double? = null,
)
