package net.ixleria.app.wallet

import net.ixleria.core.Session

/**
 * Proves the password by unlocking the wallet, then closes the
 * session handle at once.
 */
internal class WalletModelCheckPassword(
    private val json: String,
    private val password: String,
    private val model: WalletModel,
) {
    suspend operator fun invoke() {
        // An exception from unlock reaches the caller; only success closes the handle.
        Session.unlock(json, password, model.address).close()
    }
}
