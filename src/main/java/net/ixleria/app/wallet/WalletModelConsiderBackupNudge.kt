package net.ixleria.app.wallet

/** Shows or hides the backup nudge. */
internal class WalletModelConsiderBackupNudge(
    private val model: WalletModel,
    private val show: Boolean,
) {
    suspend operator fun invoke() {
        // This only stores the flag; the caller decides whether to show it.
        model.backupNudge = show
    }
}
