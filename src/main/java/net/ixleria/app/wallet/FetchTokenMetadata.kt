/*
 * Looks up a mint's metadata triple; any thrown error returns null instead.
 */
package net.ixleria.app.wallet

internal fun fetchTokenMetadata(model: WalletModel, row: SolanaRpc.TokenRow): Triple<String, String, String>? {
    return try { model.rpc.tokenMetadata(row.mint) } catch (e: Throwable) { null }
}
