/*
 * Loads the mint's current alert on the IO dispatcher and sets its target level for take profit or
 * its below level for a stop. It saves the alert, then notifies, refreshes and sets a message.
 */
package net.ixleria.app.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun WalletModel.setExitAlert(takeProfit: Boolean, symbol: String, mint: String, level: Double) {
        val current = withContext(Dispatchers.IO) { currentAlert(mint, symbol) }
        // A blank symbol keeps the stored one.
        val withSymbol = if (symbol.isBlank()) current.symbol else symbol
        val next = if (takeProfit) {
            current.copy(symbol = withSymbol, target = level)
        } else {
            current.copy(symbol = withSymbol, below = level)
        }
        withContext(Dispatchers.IO) { saveExitAlert(next) }
        noteAlertChange()
        refreshAlerts()
        message = if (takeProfit) "Take profit set." else "Stop set."
    }
