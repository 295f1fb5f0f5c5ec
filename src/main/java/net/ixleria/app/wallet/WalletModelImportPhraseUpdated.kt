package net.ixleria.app.wallet

import net.ixleria.core.importWallet

/** Imports a phrase into the wallet file under the password; a blank name becomes "Wallet". */
internal class WalletModelImportPhraseUpdated(
    private val json: String,
    private val phrase: String,
    private val password: String,
    private val name: String,
) {
    suspend operator fun invoke(): String {
        return importWallet(
            json,
            phrase.trim(),
            password,
            name.ifBlank { "Wallet" },
        )
    }
}
