/*
 * Returns the saved alert whose mint matches, else a new WatchAlert(mint, symbol).
 */
package net.ixleria.app.wallet

internal suspend fun WalletModel.currentAlert(mint: String, symbol: String): WatchAlert {
        val loaded = AlertBook(getApplication()).alerts().find { it.mint == mint }
        return loaded ?: WatchAlert(mint, symbol)
    }
