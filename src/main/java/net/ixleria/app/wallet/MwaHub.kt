package net.ixleria.app.wallet

/**
 * Single-slot hand-off between [MwaActivity] and the main UI; it holds one pending
 * result callback at a time.
 */
object MwaHub {
    /** The public key handed out at authorize. */
    var publicKey: ByteArray? = null

    /** Connect-prompt resolution, or signing-handoff resolution (approved + signed blobs). */
    var onResult: ((Boolean, List<ByteArray>) -> Unit)? = null

    /** Travels on each hand-off to [net.ixleria.app.MainActivity], which acts only on intents that carry it. */
    val token: String = java.util.UUID.randomUUID().toString()

    /** Resolves a pending connect prompt. */
    fun completeConnect(approved: Boolean) {
        // The slot is cleared before invoking, so each callback runs at most once and one set
        // during the call survives.
        val done = onResult
        onResult = null
        done?.invoke(approved, emptyList())
    }

    const val REQUEST = "mwa"
}
