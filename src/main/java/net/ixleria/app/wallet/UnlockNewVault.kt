package net.ixleria.app.wallet

import net.ixleria.core.Session

/** Open a freshly created vault. */
internal suspend fun unlockNewVault(vaultJson: String, password: String): Session =
    Session.unlock(vaultJson, password, "")
