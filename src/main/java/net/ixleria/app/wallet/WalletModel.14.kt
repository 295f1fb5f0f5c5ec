package net.ixleria.app.wallet

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ixleria.core.Session
import net.ixleria.core.classifyGenesis
import net.ixleria.core.previewTransaction

/**
 * The wallet's view model: holds the screen flow, the unlocked session and the
 * approval sheets the screens read.
 */
class WalletModel(
    application: Application,
    internal val keystore: KeystoreVault = KeystoreVault(application),
    internal val rpc: SolanaRpc = SolanaRpc()
) : AndroidViewModel(application) {

    // The plaintext vault JSON; persist() stores it wrapped by the keystore.
    private var vaultJson: String? = null
    internal var session: Session? = null
    // Action to run once the password prompt succeeds; dropped when backing out of it.
    private var afterUnlock: (() -> Unit)? = null

    internal var accountNonce: String? = null

    // Answers an open app's pending request by its id.
    private var webResponder: ((id: String, ok: Boolean, result: String) -> Unit)? = null

    /** Close the approval sheet and tell the requesting app, if any, that it was rejected. */
    fun rejectApproval() {
        // Take the sheet before clearing it, so its request id can still be answered after the
        // sheet is gone.
        val sheet = approval
        approval = null
        scoreWarning = null
        accountNonce = null
        // Only a sheet opened for an app request carries an id. Other sheets close without a
        // reply.
        sheet?.webRequestId?.let { webResponder?.invoke(it, false, "rejected") }
    }

    fun signAfterBiometric() {
        // With no sheet open there is nothing to sign.
        val a = approval ?: return
        // A preview that cannot be signed or a blocked message is refused with its reason.
        if (a.preview?.canSign == false || a.message?.blocked == true) {
            message = a.preview?.blockReason ?: a.message?.blockReason
            return
        }
        // Never sign while the RPC cluster differs from the network on screen.
        if (clusterMismatch) { message = "Refusing to sign because the RPC cluster does not match the network on screen."; return }
        // Approving is the wallet unlock: enter the password (if still locked), then sign.
        val doSign = { viewModelScope.launch { signTransaction(a) } }
        // While locked, signing is deferred into the unlock callback and runs only after the
        // password succeeds.
        if (sessionLocked || session == null) requestUnlock(PasswordPurpose.Unlock) { doSign() } else doSign()
    }

    /** Close the recovery-phrase reveal. */
    fun clearReveal() { revealedPhrase = null; if (screen == Screen.Reveal) screen = Screen.Settings }

    /** Back up to the previous step (small flows step back; the browse tabs return to Web). */
    fun back() {
        message = null
        when (screen) {
            Screen.Confirm, Screen.Import -> { draftPhrase = null; screen = if (address.isEmpty()) Screen.Welcome else Screen.Web }
            Screen.Backup -> { draftPhrase = null; screen = if (address.isEmpty()) Screen.Welcome else Screen.Web }
            Screen.Password -> {
                afterUnlock = null; backupVerify = false
                // Dropping afterUnlock here means a signing that waits on the password never runs.
                // With no vault there is nothing to unlock, so this goes back to Welcome.
                screen = if (vaultJson == null) Screen.Welcome else if (sessionLocked) Screen.Lock else Screen.Web
            }
            Screen.Receive, Screen.History, Screen.Reclaim, Screen.Swap, Screen.Insights, Screen.Explorer, Screen.Article, Screen.Home, Screen.Signal -> screen = Screen.Web
            Screen.Dca -> screen = Screen.Web
            Screen.Copy -> screen = Screen.Web
            Screen.CopyLog -> screen = Screen.Web
            Screen.Request, Screen.Pay -> screen = Screen.Web
            Screen.Tour -> finishTour()
            // Token, Help and Themes return to whichever screen was recorded when they opened.
            Screen.Token -> screen = tokenFrom
            Screen.Help -> screen = helpReturn
            Screen.Wallets, Screen.Pnl, Screen.Check -> screen = Screen.Settings
            Screen.Contacts -> screen = Screen.Settings
            Screen.Activity -> screen = Screen.Settings
            Screen.Themes -> screen = themesReturn
            Screen.Sites -> screen = Screen.Settings
            Screen.Settings, Screen.Reveal -> screen = Screen.Web
            else -> {}
        }
    }

    /**
     * Build the approval sheet for a transaction: check the cluster, resolve its lookup tables,
     * preview it and simulate it against the accounts it touches.
     */
    internal suspend fun showTxApproval(
        tx: String, fromDapp: Boolean, origin: String?, webRequestId: String?,
        webMethod: String?, sendAfterSign: Boolean,
        batch: List<String> = listOf(tx), index: Int = 0, signedSoFar: List<String> = emptyList()
    ) {
        // This runs first so that a mismatched cluster throws before any lookup table is read or
        // anything is simulated. The flag it sets makes signAfterBiometric refuse to sign.
        ensureCluster()
        val alts = withContext(Dispatchers.IO) { fetchAlts(tx) }
        val p = previewTransaction(tx, address, 10.0, alts, fromDapp)
        // Watch the fee payer, both sides of every SOL transfer and the wallet's token accounts (at most 16).
        val keys = (listOf(p.feePayer) + p.solTransfers.flatMap { listOf(it.from, it.to) } + tokens.map { it.account })
            .filter { it.isNotBlank() }.distinct().take(16)
        val decimalsByAccount = tokens.associate { it.account to it.decimals }
        val sim = withContext(Dispatchers.IO) { simulate(tx, keys, decimalsByAccount) }

        // For a batch of 3 at index 0, the title reads "Transaction 1 of 3".
        val title = if (batch.size > 1) "Transaction ${index + 1} of ${batch.size}" else "Approve transaction"
        approval = Approval(title, origin, p, null, tx = tx, alts = alts, fromDapp = fromDapp,
            webRequestId = webRequestId, webMethod = webMethod, webBatch = batch, webIndex = index,
            webSigned = signedSoFar, simulation = sim, sendAfterSign = sendAfterSign)
    }

    /** Resolve a versioned message's address-table lookups to (key, owner, data) by reading each table once. */
    internal suspend fun fetchAlts(tx: String): List<net.ixleria.core.AltAccount> {
        // A transaction whose lookup tables cannot be listed is previewed with no tables rather
        // than failing. Tables that return no account info are skipped.
        val keys = try { net.ixleria.core.lookupTables(tx) } catch (_: Exception) { return emptyList() }
        return keys.mapNotNull { k -> rpc.getAccountInfo(k)?.let { net.ixleria.core.AltAccount(it.pubkey, it.owner, it.dataB64) } }
    }

    /**
     * Check that the RPC's genesis hash belongs to the cluster shown on screen; on a mismatch,
     * flag it and throw.
     */
    internal suspend fun ensureCluster() {
        val genesis = withContext(Dispatchers.IO) { rpc.getGenesisHash() }
        val actual = classifyGenesis(genesis)
        if (actual != cluster) {
            clusterMismatch = true
            error("Refusing to continue: the app is showing $cluster but the RPC is $actual.")
        }
    }

    private fun originAllowed(origin: String): Boolean =
        OriginPolicy.decide(origin, true) == OriginPolicy.Decision.Allow

    /** Wrap the vault JSON with the keystore, write it out and keep the plaintext in memory. */
    private suspend fun persist(json: String) {
        // vaultJson is set only after both the wrap and the write return. If either throws, the
        // in-memory vault keeps its previous value.
        val wrapped = withContext(Dispatchers.IO) { keystore.wrap(json.toByteArray(Charsets.UTF_8)) }
        keystore.writeWrapped(wrapped)
        vaultJson = json
    }
}
