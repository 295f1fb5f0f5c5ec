/*
 * Reads a transaction signature's status through the model's RPC client.
 */
package net.ixleria.app.wallet

/**
 * Returns the RPC result unchanged; failures propagate to the caller.
 */
internal suspend fun fetchSignatureStatus(model: WalletModel, signature: String): Pair<String, String> =
    model.rpc.signatureStatus(signature)
