package net.ixleria.app.wallet

import android.app.Application

/**
 * Loads every stored watch alert from the local [AlertBook].
 */
internal suspend fun syncAlertsLocal(model: WalletModel): List<WatchAlert> =
    AlertBook(model.getApplication<Application>()).alerts()
