/*
 * Reads recent activity for an address; any thrown error gives an empty list.
 */
package net.ixleria.app.wallet

internal fun fetchActivity(model: WalletModel, addr: String): List<SolanaRpc.ActivityRow> =
    try { model.rpc.recent(addr) } catch (e: Throwable) { emptyList() }
