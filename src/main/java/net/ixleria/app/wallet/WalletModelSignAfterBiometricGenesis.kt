/*
 * Asks rpc for the genesis hash and returns it unchanged.
 */
package net.ixleria.app.wallet

suspend fun WalletModel.signAfterBiometricGenesis(): String {
        return rpc.getGenesisHash()
    }
