/*
 * Parses the trimmed SOL amount text into lamports with parseSolAmount.
 */
package net.ixleria.app.wallet

import net.ixleria.core.parseSolAmount

internal class SendGoLamports(private val amount: String) {
    suspend operator fun invoke(): ULong = parseSolAmount(amount.trim())
}
