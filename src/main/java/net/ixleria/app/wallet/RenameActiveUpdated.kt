package net.ixleria.app.wallet

import net.ixleria.core.renameWallet

/**
 * Passes the three values straight to renameWallet and returns its result.
 */
private suspend fun WalletModel.renameActiveUpdated(json: String, id: String, name: String) =
    renameWallet(json, id, name)
