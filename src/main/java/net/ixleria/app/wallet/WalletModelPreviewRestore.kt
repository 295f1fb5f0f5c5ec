/*
 * Derives a restore address from the phrase, fetches its balance, then hands the outcome to the
 * model on the main thread.
 */
package net.ixleria.app.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.ixleria.core.previewAddress

suspend fun runPreviewRestore(model: WalletModel, phrase: String, passphrase: String, path: String) {
    try {
        val address = previewAddress(phrase, passphrase, path)
        // A failed balance lookup still shows the address, with a null balance.
        val lamports = runCatching { model.rpc.getBalance(address) }.getOrNull()
        withContext(Dispatchers.Main) { applyPreview(model, address, lamports) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { previewFailed(model) }
    }
}
