/*
 * Decides whether a sign-in text may be signed, and only for the app's own origin. After trimming,
 * the text must be 40 to 800 characters long. It must then either match the whole Jupiter
 * challenge shape or be an ixleria.net sign-in text with nonce and expiry lines.
 */
package net.ixleria.app.wallet

object SignInMessages {
    const val ORIGIN = "https://ixleria.net"
    private val address = Regex("[1-9A-HJ-NP-Za-km-z]{32,44}")
    private val jupiter =
        Regex(
            "^Sign this message to authenticate with Jupiter that you are the owner of (${address.pattern})\\." +
                "\\s*This challenge expires at (\\S+) with the nonce ([A-Za-z0-9_-]{4,128})\\.?\\s*$",
            setOf(RegexOption.DOT_MATCHES_ALL),
        )
    private val vibeNonce = Regex("(?m)^Nonce:\\s*[A-Za-z0-9_-]{4,128}\\s*$")
    private val vibeExpiry = Regex("(?m)^(Expiration Time|Expires|Expiry):\\s*\\S+")

    fun allows(
        origin: String?,
        text: String?,
    ): Boolean {
        if (origin != ORIGIN) return false
        val message = text?.trim().orEmpty()
        if (message.length !in 40..800) return false
        if (jupiter.matches(message)) return true
        if (!message.startsWith("ixleria.net wants you to sign in")) return false
        val lower = message.lowercase()
        // The match ignores case and also finds substrings, so words like "Approved" or
        // "transactions" reject the message too.
        if (lower.contains("transfer") || lower.contains("transaction") || lower.contains("approve")) return false
        // The nonce must fill its whole line with a 4 to 128 character token; the expiry only has
        // to start a line.
        return vibeNonce.containsMatchIn(message) && vibeExpiry.containsMatchIn(message)
    }
}
