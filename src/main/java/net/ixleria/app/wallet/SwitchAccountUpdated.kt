package net.ixleria.app.wallet

import net.ixleria.core.setActiveAccount

/**
 * Marks the account [id] active in the vault index JSON and returns the updated JSON.
 */
internal suspend fun switchAccountUpdated(json: String, id: String): String =
    setActiveAccount(json, id)
