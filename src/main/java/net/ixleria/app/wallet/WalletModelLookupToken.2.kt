package net.ixleria.app.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Only the card is applied on Main. The lookup runs on the caller's dispatcher.
 */
suspend fun lookupToken(model: WalletModel, q: String) {
    val card = VibeFacts.lookup(q)
    withContext(Dispatchers.Main) { WalletModelLookupToken(model, card)() }
}
