/*
 * Reports whether the trimmed recipient's associated token account for this token's mint and
 * program already exists.
 */
package net.ixleria.app.wallet

import net.ixleria.core.associatedTokenAddress

internal class SendGoAccountExists(
    private val to: String,
    private val token: SolanaRpc.TokenRow,
    private val model: WalletModel,
) {
    suspend operator fun invoke(): Boolean {
        val ata = associatedTokenAddress(to.trim(), token.mint, token.ownerProgram)
        return model.rpc.accountExists(ata)
    }
}
