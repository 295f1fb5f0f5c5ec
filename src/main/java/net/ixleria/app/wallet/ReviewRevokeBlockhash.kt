/*
 * Private helper that fetches the latest blockhash from the model's rpc client.
 */
package net.ixleria.app.wallet

private suspend fun WalletModel.reviewRevokeBlockhash() = rpc.getLatestBlockhash()
