package net.ixleria.app.wallet

import net.ixleria.core.importWallet
import net.ixleria.core.renameWallet
import net.ixleria.core.setActiveAccount

/** The vault edits behind the wallet switch, rename and import; each returns the updated JSON. */
object WalletCore {
    /**
     * Switches the active wallet via `setActiveAccount`. Returns the
     * updated index JSON for the caller to consume.
     */
    internal suspend fun switchAccount(json: String, id: String): String =
        setActiveAccount(json, id)

    /**
     * Passes the three values straight to renameWallet and returns its result.
     */
    suspend fun renameAccount(json: String, id: String, name: String) =
        renameWallet(json, id, name)

    /** Imports a phrase into the wallet file under the password; a blank name becomes "Wallet". */
    suspend fun addHdWalletFromMnemonic(json: String, phrase: String, password: String, name: String): String {
        return importWallet(
            json,
            phrase.trim(),
            password,
            name.ifBlank { "Wallet" },
        )
    }
}
