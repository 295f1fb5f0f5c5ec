package net.ixleria.app.wallet

/** Hands the loaded word list to the model. */
internal class WalletModelLoadWordList(
    private val model: WalletModel,
    private val words: List<String>,
) {
    suspend operator fun invoke() {
        // This replaces any earlier list, and an empty list is stored as is.
        model.wordList = words
    }
}
