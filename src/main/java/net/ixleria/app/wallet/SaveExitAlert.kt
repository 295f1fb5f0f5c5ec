/*
 * Inserts or updates one watch alert in the app's AlertBook.
 */
package net.ixleria.app.wallet

import android.app.Application

internal suspend fun WalletModel.saveExitAlert(next: WatchAlert) {
    AlertBook(getApplication<Application>()).upsert(next)
}
