/*
 * Sends the signed base64 transaction through rpc, returning rpc's string result.
 */
package net.ixleria.app.wallet

import net.ixleria.core.SignedTx

suspend fun WalletModel.sendSignedTx(signed: SignedTx): String {
        return rpc.sendTransaction(signed.signedTxB64)
    }
