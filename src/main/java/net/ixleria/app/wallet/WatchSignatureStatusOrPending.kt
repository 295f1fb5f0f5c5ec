package net.ixleria.app.wallet

import kotlinx.coroutines.withTimeout

/**
 * Wraps the status read in a hard 15-second ceiling. On any failure,
 * timeout included, returns `("pending", Polish.netError(...))` rather
 * than throwing — the caller uses the human copy, not an exception.
 */
internal suspend fun watchSignatureStatusOrPending(model: WalletModel, signature: String): Pair<String, String> =
    runCatching {
        // runCatching also catches the timeout's cancellation exception, so a slow read returns
        // the pending pair.
        withTimeout(15_000L) { fetchSignatureStatus(model, signature) }
    }.getOrElse { caught ->
        "pending" to Polish.netError(caught.message)
    }
