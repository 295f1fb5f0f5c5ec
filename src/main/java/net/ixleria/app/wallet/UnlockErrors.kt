/*
 * Turns an unlock failure message into a short code, followed by the typed length and a trimmed
 * copy of the message.
 */
package net.ixleria.app.wallet

/** Human-readable unlock failures + a blind-entry fingerprint so typos are diagnosable
 *  without ever seeing the password itself. */
object UnlockErrors {
    fun format(reason: String, typedLength: Int): String {
        // The first match wins: an empty entry gives E-EMPTY whatever the reason, and "Argon2 json
        // error" gives E-KDF, not E-FORMAT.
        val code = when {
            typedLength <= 0 -> "E-EMPTY"
            reason.contains("argon2", true) -> "E-KDF"
            reason.contains("wrong password", true) -> "E-DECRYPT"
            reason.contains("keystore", true) || reason.contains("unwrap", true) -> "E-WRAP"
            reason.contains("no software wallet", true) || reason.contains("no wallets", true) -> "E-NOACCT"
            reason.contains("json", true) || reason.contains("corrupt", true) -> "E-FORMAT"
            else -> "E-OTHER"
        }
        // Line breaks become spaces and the text is cut to 120 characters, so the report stays on
        // one line.
        val safe = reason.replace("[\\r\\n]".toRegex(), " ").take(120)
        return "$code · $typedLength characters · $safe"
    }

    fun isDecryptFailure(reason: String): Boolean = reason.contains("wrong password", true)
}
