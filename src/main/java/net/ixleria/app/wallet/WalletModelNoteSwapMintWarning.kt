/*
 * Returns the model's score text for a swap mint, which may be null.
 */
package net.ixleria.app.wallet

suspend fun noteSwapMintWarning(model: WalletModel, mint: String): String? = model.scoreFor(mint)
