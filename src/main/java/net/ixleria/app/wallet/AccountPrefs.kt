package net.ixleria.app.wallet

/** Pull the server's per-wallet prefs. Null on failure. */
internal fun accountPrefs(use: String) = runCatching { AccountSync.prefs(use) }.getOrNull()
