package net.ixleria.app.wallet

import net.ixleria.core.SignedTx

/**
 * Does the same broadcast as signAfterBiometricSig(signed), under a separate name.
 */
suspend fun WalletModel.signAfterBiometricSig3(signed: SignedTx): String {
        return rpc.sendTransaction(signed.signedTxB64)
    }
