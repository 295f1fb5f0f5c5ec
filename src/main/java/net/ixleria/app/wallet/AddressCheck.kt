package net.ixleria.app.wallet

/**
 * Address-poisoning detection. Scammers seed your
 * history with lookalikes that share the same first 4 and last 4 characters
 * as the real contact. Given the address you're about to send to and the
 * wallets you already know, return the lookalike to warn about (null = clean).
 */
object AddressCheck {
    /** The known address this target poisons, or null if it doesn't. */
    fun lookalike(target: String, known: List<String>): String? {
        val t = target.trim()
        // Targets under 12 characters are never flagged, and known entries under 12 are skipped.
        if (t.length < 12) return null
        // An exact match is not a lookalike. Comparison is case-sensitive, known entries are not
        // trimmed, and the first hit in list order wins.
        return known.firstOrNull { k ->
            k != t && k.length >= 12 &&
                k.take(4) == t.take(4) && k.takeLast(4) == t.takeLast(4)
        }
    }
}
