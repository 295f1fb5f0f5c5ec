/*
 * Looks up a token by query, then copies the card's fields into the model's check fields, with the
 * copy run on the main dispatcher.
 */
package net.ixleria.app.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copies a found token card into the model's check fields. */
internal class WalletModelLookupToken(
    private val model: WalletModel,
    private val card: TokenCard,
) {
    suspend operator fun invoke() {
        model.checkMint = card.mint
        // A blank name or symbol is dropped, so a card with only a symbol shows just that symbol
        // and no stray separator.
        model.checkTitle = listOf(card.name, card.symbol).filter { it.isNotBlank() }.joinToString(" · ")
        model.checkScore = card.score
        model.checkWarn = card.warnings
        model.checkBody = card.body
    }
}

suspend fun lookupToken(model: WalletModel, q: String) {
    val card = VibeFacts.lookup(q)
    withContext(Dispatchers.Main) { WalletModelLookupToken(model, card)() }
}
