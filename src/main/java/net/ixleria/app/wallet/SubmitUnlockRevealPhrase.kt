package net.ixleria.app.wallet

import net.ixleria.core.exportMnemonic

/**
 * Exports the recovery phrase from the vault JSON with the typed password.
 */
internal suspend fun submitUnlockRevealPhrase(json: String, typed: String): String =
    exportMnemonic(json, typed)
