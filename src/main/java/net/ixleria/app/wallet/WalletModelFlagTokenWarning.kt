package net.ixleria.app.wallet

import net.ixleria.app.data.VibeNet

/** Reword the live safety flags for the mint (null = no warning or lookup failed). */
internal class WalletModelFlagTokenWarning(
    private val mint: String,
) {
    /**
     * A failed lookup and a failed rewording both become null.
     */
    suspend operator fun invoke(): String? = runCatching { Safety.warning(VibeNet.safetyFacts(mint)) }.getOrNull()
}
