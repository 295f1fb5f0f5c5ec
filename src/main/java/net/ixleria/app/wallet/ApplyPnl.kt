/*
 * Stores the shown rows and daily value; the linked wallet count is at least one.
 */
package net.ixleria.app.wallet

internal fun applyPnl(model: WalletModel, shown: List<PnlRow>, daily: Double?, linked: List<String>) {
    model.pnlRows = shown
    model.pnlDaily = daily
    model.linkedWalletCount = linked.size.coerceAtLeast(1)
}
