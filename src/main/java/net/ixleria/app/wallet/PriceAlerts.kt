package net.ixleria.app.wallet

/** Price-move alert choices and the exit targets kept in settings. */
object PriceAlerts {
    /** Percent moves offered in Settings; 5 is the default of [AppSettings.alertPercent]. */
    val MOVES: List<Int> = listOf(3, 5, 10, 20)

    /**
     * A take-profit target for each watched mint with a stored price basis, at
     * [PriceTarget.takeProfit] of that basis price.
     */
    fun autoExitTargets(settings: AppSettings): List<Pair<String, Double>> {
        val watched = settings.watchlist()
        return settings.priceBasis().filterKeys { it in watched }
            .map { (mint, basis) -> mint to PriceTarget.takeProfit(basis.first) }
            .filter { it.second > 0 }
    }
}
