package net.ixleria.app.wallet

/** Request an airdrop to the wallet's address and return the signature. */
fun WalletModel.airdropSignature(): String = rpc.requestAirdrop(address)
