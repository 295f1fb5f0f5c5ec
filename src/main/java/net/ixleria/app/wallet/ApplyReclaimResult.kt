/*
 * Stores the token rows found for reclaiming, or sets a note when the list is empty or the lookup
 * failed.
 */
package net.ixleria.app.wallet

fun applyReclaimResult(model: WalletModel, found: Result<List<SolanaRpc.TokenRow>>) {
    found.onSuccess { rows ->
        model.reclaimRows = rows
        model.reclaimNote = if (rows.isEmpty()) "Nothing to reclaim." else null
    }
    found.onFailure { model.reclaimNote = "Couldn't check empty accounts. Retry." }
}
