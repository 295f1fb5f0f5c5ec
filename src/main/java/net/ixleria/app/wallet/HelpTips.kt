package net.ixleria.app.wallet

/**
 * The one-time "how this works" first-run tips: plain one-line hints shown the first time someone
 * lands on each surface (Wallet, Swap, Signal). Dismissing one marks that surface seen. These are
 * explanation only, never financial advice.
 */
object HelpTips {
    /**
     * These values are what [dismiss] stores in the seen set. Changing one makes earlier
     * dismissals of that surface stop matching, and its tip shows again.
     */
    const val WALLET = "wallet"
    const val SWAP = "swap"
    const val SIGNAL = "signal"

    /** Whether the tip for [surface] is due (the surface is known and not yet dismissed). */
    fun due(surface: String, seen: Set<String>): Boolean =
        surface in setOf(WALLET, SWAP, SIGNAL) && surface !in seen

    /** Mark [surface] dismissed. Unknown surfaces are ignored so the stored set stays small. */
    fun dismiss(seen: Set<String>, surface: String): Set<String> =
        if (surface in setOf(WALLET, SWAP, SIGNAL)) seen + surface else seen

    /** Clear every dismissal, so every per-surface tip shows again. */
    fun reset(): Set<String> = emptySet()

    /**
     * The surface a loaded site URL belongs to, judged by the first path segment after the host
     * ("wallet", "swap" or "signal"), or null for any other screen.
     */
    fun surfaceOf(url: String?): String? {
        val path = url?.substringAfter("://")?.substringAfter("/")
            ?.substringBefore("?")?.lowercase().orEmpty()
        return when {
            // This is a prefix test, so "wallet.html" or "swap/quote" also count as that surface.
            path.startsWith("wallet") -> WALLET
            path.startsWith("swap") -> SWAP
            path.startsWith("signal") -> SIGNAL
            else -> null
        }
    }

    /**
     * The help sentence for a surface's contextual tip. Only English copy exists, so every
     * [language] gets the English sentence; unknown surfaces get an empty string.
     */
    fun sentence(language: String, surface: String): String {
        return when (surface) {
            WALLET -> "Receive shows your address and QR. Send needs a little SOL for the network fee."
            SWAP -> "Swap shows a Jupiter quote. You still approve it. The Vibe Check score is a safety read, not a recommendation."
            SIGNAL -> "Signal lists public calls. It does not buy for you."
            else -> ""
        }
    }
}
