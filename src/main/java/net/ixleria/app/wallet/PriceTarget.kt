package net.ixleria.app.wallet

/**
 * Price targets for a position: take-profit 20% up, stop 10% down.
 */
object PriceTarget {
    /**
     * Price 2.0 gives 2.4 and 1.8. A zero or negative price gives 0.0.
     */
    fun takeProfit(price: Double): Double = if (price > 0) price * 1.20 else 0.0
    fun stop(price: Double): Double = if (price > 0) price * 0.90 else 0.0

    /** The sell page carries an explicit side. */
    fun sellPage(mint: String): String = "https://wallet-site.example/coin.html?ca=$mint&side=sell"

    /** Whether a coin page URL asks for the sell side. */
    fun isSell(url: String): Boolean = "side=sell" in url
}
