package net.ixleria.app.wallet

import net.ixleria.core.Session

/**
 * Unlocks a [Session] from the vault JSON with the typed password,
 * bound to the model's current address.
 */
internal suspend fun submitUnlockSession(json: String, typed: String, model: WalletModel): Session =
    Session.unlock(json, typed, model.address)
