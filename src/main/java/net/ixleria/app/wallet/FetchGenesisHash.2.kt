package net.ixleria.app.wallet

/** Genesis hash used in an alert authorization. */
internal suspend fun WalletModel.fetchGenesisHash(): String = rpc.getGenesisHash()
