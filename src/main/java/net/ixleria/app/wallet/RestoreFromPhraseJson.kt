/*
 * Forwards phrase, password, passphrase and derivation path unchanged to createVaultWith and
 * returns its result.
 */
package net.ixleria.app.wallet

import net.ixleria.core.createVaultWith

internal suspend fun WalletModel.restoreFromPhraseJson(
    phrase: String,
    password: String,
    passphrase: String,
    path: String,
) = createVaultWith(phrase, password, passphrase, path)
