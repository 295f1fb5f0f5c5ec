package net.ixleria.app.wallet

/** .sol names typed as a send recipient, and the state of their lookup. */
object SnsName {
    enum class Kind { Checking, Verified, Unregistered, Failed }

    data class Hit(val kind: Kind, val address: String?) {
        /** The status line under the recipient field. */
        val line: String
            get() = when (kind) {
                Kind.Checking -> "Looking up the name…"
                Kind.Verified -> "Name found. Tap to show its address."
                Kind.Unregistered -> "That name is not registered."
                Kind.Failed -> "Couldn't look up that name. Try again."
            }
    }

    /** The lowercased .sol name [text] holds, or null when it is not one. */
    fun domainOf(text: String): String? =
        text.trim().lowercase().takeIf { SendMath.isSolName(it) }

    fun checking(domain: String): Hit = Hit(Kind.Checking, null)
}
