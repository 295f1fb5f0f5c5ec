package net.ixleria.app.wallet

/** The server's record of the signed-in wallet. */
internal fun accountMe(use: String): String = AccountSync.me(use)
