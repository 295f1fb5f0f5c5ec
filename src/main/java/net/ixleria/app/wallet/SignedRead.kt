package net.ixleria.app.wallet

/** Best-effort alert feed pull: any failure yields null. */
internal suspend fun signedRead(
    wallet: String,
    signatureB64: String,
    nonce: Long,
): AlertSync.Outcome? = runCatching { AlertSync.pull(wallet, nonce, signatureB64) }.getOrNull()
