package net.ixleria.app.wallet

import net.ixleria.core.setActiveAccount

/**
 * Switches the active wallet via `setActiveAccount`. Returns the
 * updated index JSON for the caller to consume.
 */
internal suspend fun switchWalletUpdated(json: String, id: String): String =
    setActiveAccount(json, id)
