/*
 * Opens the approval card for a base64 swap transaction under the label Swap.
 */
package net.ixleria.app.wallet

/**
 * A non-blank buyScoreLine replaces scoreWarning first. afterSend is passed through unchanged.
 */
internal suspend fun WalletModel.reviewSwapTransactionGo(txB64: String, afterSend: (suspend (String) -> Unit)?) {
    busy = true; message = null
    try {
        if (!buyScoreLine.isNullOrBlank()) scoreWarning = buyScoreLine
        showTxApproval(txB64, false, "Swap", null, null, true, afterSend = afterSend)
    } catch (e: Exception) { message = WalletModel.coreMessage(e) } finally { busy = false }
}
