package net.ixleria.app.wallet

import net.ixleria.core.exportMnemonic

/**
 * Exports the recovery phrase again from the vault JSON with the typed
 * password.
 */
internal suspend fun submitUnlockVerifyPhrase(json: String, typed: String): String =
    exportMnemonic(json, typed)
