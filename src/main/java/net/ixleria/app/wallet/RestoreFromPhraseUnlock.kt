/*
 * Unlocks a Session from the given JSON and password through Session.unlock.
 */
package net.ixleria.app.wallet

import net.ixleria.core.Session

internal suspend fun WalletModel.restoreFromPhraseUnlock(json: String, password: String) =
    Session.unlock(json, password, "")
