package net.ixleria.app.wallet

fun previewFailed(model: WalletModel) {
    // The address becomes blank, not null. restoreSol keeps its previous value.
    model.restoreAddress = ""
    model.restoreNote = "Could not derive an address from those words."
    // No exception text, and the phrase is never echoed.
    SecureLog.log("restore", "preview failed")
}
