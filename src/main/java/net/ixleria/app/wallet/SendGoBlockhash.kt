/*
 * Fetches the latest blockhash through the model's RPC client, unchanged.
 */
package net.ixleria.app.wallet

internal class SendGoBlockhash(private val model: WalletModel) {
    suspend operator fun invoke(): String = model.rpc.getLatestBlockhash()
}
