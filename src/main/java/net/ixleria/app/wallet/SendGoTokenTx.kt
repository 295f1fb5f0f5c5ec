/*
 * Builds a token transfer from the row's account to the trimmed recipient with the given raw
 * amount.
 */
package net.ixleria.app.wallet

import net.ixleria.core.Session

internal class SendGoTokenTx(
    private val session: Session,
    private val token: SolanaRpc.TokenRow,
    private val to: String,
    private val raw: Long,
    private val blockhash: String,
    private val exists: Boolean
) {
    suspend operator fun invoke(): String = session.buildTokenTransfer(
        sourceAta = token.account,
        mint = token.mint,
        destinationOwner = to.trim(),
        tokenProgram = token.ownerProgram,
        decimals = token.decimals.toUShort(),
        amount = raw.toULong(),
        recentBlockhash = blockhash,
        createDestinationAta = !exists
    )
}
