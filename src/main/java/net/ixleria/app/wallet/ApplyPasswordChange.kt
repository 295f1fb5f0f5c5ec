package net.ixleria.app.wallet

import net.ixleria.core.changePassword

/** Re-wrap the vault under the new password. */
internal suspend fun applyPasswordChange(
    vaultJson: String,
    current: String,
    next: String,
): String = changePassword(vaultJson, current, next)
