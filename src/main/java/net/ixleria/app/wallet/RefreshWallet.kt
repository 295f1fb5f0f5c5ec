/*
 * Refreshes the model in order, running each RPC call on the IO dispatcher. Genesis, balance and
 * token-row failures throw and leave later fields unchanged, while metadata and activity failures
 * fall back to null or an empty list.
 */
package net.ixleria.app.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.ixleria.core.classifyGenesis
import net.ixleria.core.formatSolAmount
import net.ixleria.core.knownTokenName
import net.ixleria.core.knownTokenSymbol

// Load cluster, balance, tokens, and recent activity.
// The genesis hash is checked first to flag an RPC that serves a different cluster.
internal suspend fun refreshWallet(model: WalletModel, addr: String) {
    val genesis = withContext(Dispatchers.IO) { fetchGenesisHash(model) }
    val reported = classifyGenesis(genesis)
    // Set before the balance fetch, so a mismatch is recorded even if that fetch throws.
    model.clusterMismatch = reported != model.cluster
    val lamports = withContext(Dispatchers.IO) { fetchBalance(model, addr) }
    model.balanceLamports = lamports
    model.balanceText = formatSolAmount(lamports.toULong()) + " SOL"
    model.balanceFromCache = false
    model.settings.cachedBalance = model.balanceText
    // Cleared to null when the clusters match, so an old mismatch message does not linger.
    model.balanceError = if (model.clusterMismatch) {
        "This RPC is $reported, not ${model.cluster}. Signing stays off until they match."
    } else null
    model.considerBackupNudge(lamports)
    val rows = withContext(Dispatchers.IO) { fetchTokenRows(model, addr) }
    for (r in rows) {
        // Order matters: known-token labels go first, nonblank metadata fields override them, and
        // a blank symbol finally falls back to the shortened mint.
        knownTokenSymbol(r.mint).let { s -> if (s.isNotBlank()) { r.symbol = s; r.name = knownTokenName(r.mint) } }
        val meta = withContext(Dispatchers.IO) { fetchTokenMetadata(model, r) }
        if (meta != null) {
            if (meta.second.isNotBlank()) r.symbol = meta.second
            if (meta.first.isNotBlank()) r.name = meta.first
            r.iconUrl = meta.third
        }
        if (r.symbol.isBlank()) r.symbol = SolanaRpc.short(r.mint)
        // Only rows with a positive raw amount are recorded as holdings.
        if (r.amount > 0) PnlBook(model.getApplication()).rememberHold(r.mint, r.symbol, r.uiAmount.toDouble())
    }
    model.tokens = rows
    // A token account with a delegate gets its revoke notice.
    model.scanApprovals()
    val activity = withContext(Dispatchers.IO) { fetchActivity(model, addr) }
    model.activity = activity
    SecureLog.log("rpc", "refreshed ${model.cluster} ${SolanaRpc.short(addr)}")
}
