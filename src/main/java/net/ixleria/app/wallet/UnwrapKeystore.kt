package net.ixleria.app.wallet

/** Unwrap stored keystore bytes and decode them as UTF-8 text. */
fun WalletModel.unwrapKeystore(wrapped: ByteArray): String = String(keystore.unwrap(wrapped), Charsets.UTF_8)
