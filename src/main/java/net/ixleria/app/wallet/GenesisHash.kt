package net.ixleria.app.wallet

/** The genesis hash reported by the RPC node. */
fun WalletModel.genesisHash(): String = rpc.getGenesisHash()
