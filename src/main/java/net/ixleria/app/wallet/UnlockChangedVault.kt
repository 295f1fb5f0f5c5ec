package net.ixleria.app.wallet

import net.ixleria.core.Session

/** Unlock the re-wrapped vault with the new password, passing the current address. */
internal suspend fun WalletModel.unlockChangedVault(
    updatedVaultJson: String,
    newPassword: String,
): Session = Session.unlock(updatedVaultJson, newPassword, address)
