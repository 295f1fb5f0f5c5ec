package net.ixleria.app.wallet

/**
 * Errors propagate, so refreshWallet stops before changing any model field.
 */
internal fun fetchGenesisHash(model: WalletModel): String = model.rpc.getGenesisHash()

/** Genesis hash used in an alert authorization. */
internal suspend fun WalletModel.fetchGenesisHash(): String = rpc.getGenesisHash()
