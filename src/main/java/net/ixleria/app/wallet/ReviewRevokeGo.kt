/*
 * Builds a revoke transaction for a token account and passes it to the model's approval prompt,
 * turning any failure into a user message.
 */
package net.ixleria.app.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ReviewRevokeGo(
    private val model: WalletModel,
    private val account: String,
    private val program: String,
) {
    suspend fun invoke() {
        model.busy = true
        try {
            // Runs on the IO dispatcher so the network call stays off the caller's thread.
            val blockhash = withContext(Dispatchers.IO) { model.rpc.getLatestBlockhash() }
            val tx = RevokeTx.build(model.address, account, program, blockhash)
            model.showTxApproval(tx, false, "Revoke approval", null, null, true)
        } catch (e: Exception) {
            model.message = WalletModel.coreMessage(e)
        } finally {
            // Cleared in finally, so busy resets on success and failure alike.
            model.busy = false
        }
    }
}
