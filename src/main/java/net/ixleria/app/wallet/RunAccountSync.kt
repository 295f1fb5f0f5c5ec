package net.ixleria.app.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Starts account sign-in: fetches a one-time nonce, then asks the wallet to sign
 *  the returned message (see [askSignInMessage]). */
suspend fun WalletModel.runAccountSync() {
    busy = true; message = null
    try {
        val (nonce, text) = withContext(Dispatchers.IO) { fetchAccountNonce() }
        // Stored before the signature request, since that call may fail and the catch below must
        // clear it.
        accountNonce = nonce
        askSignInMessage(text, "", "https://ixleria.example")
    } catch (e: Exception) {
        // A failed start leaves no nonce behind.
        accountNonce = null
        message = e.message ?: "Could not start sign-in."
    } finally { busy = false }
}
