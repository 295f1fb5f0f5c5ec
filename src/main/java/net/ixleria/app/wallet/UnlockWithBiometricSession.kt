package net.ixleria.app.wallet

import net.ixleria.core.Session

/** Unlocks a [Session] with the password released by the biometric
 *  prompt, the same way the typed path does. */
internal suspend fun unlockWithBiometricSession(json: String, password: String, model: WalletModel): Session =
    Session.unlock(json, password, model.address)
