/*
 * Builds a SOL transfer transaction from the session to the trimmed recipient, using the given
 * lamports and blockhash.
 */
package net.ixleria.app.wallet

import net.ixleria.core.Session

internal class SendGoSolTx(
    private val session: Session,
    private val to: String,
    private val lamports: ULong,
    private val blockhash: String,
) {
    suspend operator fun invoke(): String =
        session.buildSolTransfer(to = to.trim(), lamports = lamports, recentBlockhash = blockhash)
}
