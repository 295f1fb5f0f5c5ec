package net.ixleria.app.wallet

import net.ixleria.core.SignedTx

/**
 * Does the same broadcast as sendSignedTx(signed), under a separate name.
 */
suspend fun WalletModel.sendSignedForSite(signed: SignedTx): String {
        return rpc.sendTransaction(signed.signedTxB64)
    }
