package net.ixleria.app.wallet

import net.ixleria.core.Session

/** Load the keystore into a [Session] for the wallet's address. */
fun WalletModel.unlockSession(json: String, password: String): Session =
    Session.unlock(json, password, address)
