/*
 * Runs an rpc simulation; any failure becomes a warning line plus Polish's network error text
 * instead of throwing.
 */
package net.ixleria.app.wallet

suspend fun WalletModel.showTxApprovalSim(bytes: String, owners: List<String>, kinds: Map<String, Int>): List<String> {
        return runCatching { rpc.simulate(bytes, owners, kinds) }.getOrElse {
            listOf("Simulation failed. Approving can still move funds.", Polish.netError(it.message))
        }
    }
