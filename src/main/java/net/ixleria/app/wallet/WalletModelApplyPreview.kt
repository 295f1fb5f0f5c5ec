/*
 * Stores a previewed restore address and its balance, and clears any note.
 */
package net.ixleria.app.wallet

fun applyPreview(model: WalletModel, address: String, lamports: Long?) {
    model.restoreAddress = address
    model.restoreSol = lamports
    model.restoreNote = null
}
