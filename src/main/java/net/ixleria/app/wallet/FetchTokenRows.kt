/*
 * Lists an address's token accounts; unlike activity and metadata, errors reach the caller.
 */
package net.ixleria.app.wallet

internal fun fetchTokenRows(model: WalletModel, addr: String): List<SolanaRpc.TokenRow> =
    model.rpc.tokenAccounts(addr)
