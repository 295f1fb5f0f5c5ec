package net.ixleria.app.wallet

import android.app.Application

/**
 * Creates or replaces a watch alert anchored at the coin's current spot
 * quote. A percent or target that isn't positive is left unset.
 */
internal suspend fun watchFromPage(
    model: WalletModel,
    mint: String,
    symbol: String,
    percent: Double,
    target: Double,
) {
    // Read the quote first so the stored alert is anchored to the price at creation.
    val quote = SignalSync.spot(mint)
    AlertBook(model.getApplication<Application>()).upsert(
        WatchAlert(
            mint,
            symbol,
            quote,
            if (percent > 0) percent else null,
            if (target > 0) target else null,
        ),
    )
    // Notify only after the write, so listeners reload the new alert.
    model.noteAlertChange()
}
