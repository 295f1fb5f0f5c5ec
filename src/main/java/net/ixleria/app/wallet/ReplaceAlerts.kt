package net.ixleria.app.wallet

import android.app.Application

/** Replace the stored alerts with [rows]. */
internal suspend fun WalletModel.replaceAlerts(rows: List<WatchAlert>) = AlertBook(getApplication<Application>()).replace(rows)
