package net.ixleria.app.wallet

/** Watch each mint in [extra] for [use]; a failing mint is skipped. */
internal fun applyWatches(extra: Set<String>, use: String) {
    // Each mint gets its own runCatching, so an earlier failure never stops later mints.
    for (mint in extra) runCatching { AccountSync.watch(use, mint, true) }
}
