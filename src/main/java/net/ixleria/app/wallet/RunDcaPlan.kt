/*
 * Performs one scheduled buy: quotes SOL into the plan's mint on Dispatchers.IO, builds the swap
 * transaction, then requests user approval.
 */
package net.ixleria.app.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.ixleria.app.data.VibeNet

suspend fun WalletModel.runDcaPlan(plan: DcaPlan) {
    busy = true
    try {
        ensureCluster()
        val quote = withContext(Dispatchers.IO) {
            val sol = VibeNet.Pick(VibeNet.SOL, "SOL", "Solana", 9)
            val out = VibeNet.Pick(plan.mint, plan.symbol, plan.symbol, 6)
            VibeNet.quote(sol, out, plan.sol.toString(), 100)
        }
        val tx = withContext(Dispatchers.IO) {
            VibeNet.swapTransaction(quote, address)
        }
        // The trailing lambda records the swap in PnlBook with its quote and SOL amount.
        showTxApproval(tx, false, "Scheduled buy", null, null, true) { PnlBook(getApplication()).rememberSwap(plan.mint, quote, plan.sol) }
    } catch (e: Exception) {
        message = WalletModel.coreMessage(e)
    } finally {
        // Clears busy even after an exception has been turned into a message.
        busy = false
    }
}
