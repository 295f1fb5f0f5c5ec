package net.ixleria.app.wallet

import net.ixleria.core.createVault

/** Creates an encrypted vault from the phrase and password. */
internal suspend fun createVaultJson(mnemonic: String, password: String): String =
    createVault(mnemonic, password)
