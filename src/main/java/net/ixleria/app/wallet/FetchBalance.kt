/*
 * Reads an address's lamport balance from the RPC; any error passes to the caller.
 */
package net.ixleria.app.wallet

internal fun fetchBalance(model: WalletModel, addr: String): Long = model.rpc.getBalance(addr)
