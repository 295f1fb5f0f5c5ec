package net.ixleria.app.wallet

/** Refresh the account session token. Null on failure. */
internal fun accountRefresh(token: String) = runCatching { AccountSync.refresh(token) }.getOrNull()
