package net.ixleria.app.wallet

/** Reads the one-time sign-in nonce and the message to sign. */
internal suspend fun WalletModel.fetchAccountNonce(): Pair<String, String> = AccountSync.nonce(address)
