package net.ixleria.app.wallet

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.math.BigDecimal
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ixleria.core.CoreException
import net.ixleria.core.Session

// This file shows one part of the WalletModel class: the actions for the vault, accounts,
// clusters, RPC endpoints, sessions and external signing requests. The members below are
// declared in other parts of the class and are used here:
//   var screen: Screen
//   var busy: Boolean
//   var message: String
//   var cluster: String
//   var clusterMismatch: Boolean
//   val sessionLocked: Boolean
//   var autoLockChoice: Long
//   var connectedSites: Set<String>
//   val rateHint: String
//   fun touch()
//   fun requestUnlock(purpose: PasswordPurpose, then: () -> Unit)
//   fun passwordBlocked(): Boolean
//   fun flagToken(mint: String)
//   fun refresh()
//   fun signatureOf(payload: String): ByteArray
//   fun askWebSign(method: String, txs: List<String>, requestId: String, origin: String)
//   fun askWebMessage(s: String, s1: String, s2: String, s3: String, s4: String? = null, s5: String? = null)
//   suspend fun persist(json: String)
//   fun loadPublic()
//   fun lockSession()
//   fun noteFailure(detail: String)
//   fun noteSuccess()
class WalletModel(application: Application) : AndroidViewModel(application) {
    private val app = application

    private val settings by lazy { AppSettings(app) }
    private var webResponder: ((String, Boolean, String) -> Unit)? = null
    private var session: Session? = null
    private var vaultJson: String? = null

    fun noteVibeCheck(mint: String) {
        if (mint.isBlank()) return
        // Whole days since the epoch in UTC, 86,400,000 ms each.
        val today = System.currentTimeMillis() / 86_400_000L
        // Reads the old checkDay before it is overwritten below, so the streak is computed against
        // the previous check.
        val next = CheckStreak.next(
            settings.checkDay, settings.checkStreak, today,
        )
        settings.checkStreak = next
        settings.checkDay = today
        // Newline-separated mint list; blank lines are dropped and a repeated mint is kept once.
        settings.checkedToday = (settings.checkedToday
            .lines().filter { it.isNotBlank() }.plus(mint)
            .distinct().joinToString("\n"))
    }

    fun setExit(mint: String, symbol: String, price: Double, takeProfit: Boolean) {
        // Non-positive prices set no exit.
        if (mint.isBlank() || price <= 0.0) return
        val target = if (takeProfit) { net.ixleria.app.wallet.PriceTarget.takeProfit(price) }
        else { net.ixleria.app.wallet.PriceTarget.stop(price) }
        viewModelScope.launch {
            runSetExit(takeProfit, symbol, target, this@WalletModel, mint)
        }
    }

    fun setDefaultBuy(sol: String) {
        settings.defaultBuySol = sol
    }

    fun reviewSwapTransaction(txB64: String) {
        val go: () -> Unit = {
            screen = Screen.Swap
            viewModelScope.launch { runSwapReview(this@WalletModel, txB64) }
        }
        // Runs now with a live session, otherwise only after a successful unlock.
        if (!sessionLocked && session != null) go()
        else requestUnlock(PasswordPurpose.Unlock, go)
    }

    fun reviewSend(to: String, amount: String, token: SolanaRpc.TokenRow?) {
        // Flagged before any unlock, so it happens even if unlocking is abandoned.
        token?.let { flagToken(it.mint) }
        val go: () -> Unit = {
            viewModelScope.launch { runSend(this@WalletModel, token, amount, to) }
        }
        if (!sessionLocked && session != null) go()
        else requestUnlock(PasswordPurpose.Unlock, go)
    }

    fun checkPassword(password: String, onOk: () -> Unit) {
        // Without a loaded vault nothing happens and onOk is never called.
        val json = vaultJson ?: return
        if (passwordBlocked()) { message = "Wait before trying the password again."; return }
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { unlockVault(json, password, this@WalletModel) }
                noteSuccess()
                // Called only after the vault unlocked and success was recorded.
                onOk()
            } catch (e: Exception) { noteFailure(UnlockErrors.format(coreMessage(e), password.length)) }
        }
    }

    fun addAccount(name: String, password: String) {
        val json = vaultJson ?: return
        if (passwordBlocked()) {
            message = rateHint.ifBlank { "Wait before trying the password again." }; return
        }
        viewModelScope.launch {
            busy = true
            try {
                val updated = withContext(Dispatchers.IO) {
                    addAccountToVault(json, password, name)
                }
                noteSuccess()
                persist(updated)
                loadPublic()
                message = "Added an account. Unlock it from the lock screen to use it."
                SecureLog.log("vault", "added account")
            } catch (e: Exception) { noteFailure(UnlockErrors.format(coreMessage(e), password.length)) } finally { busy = false }
        }
    }

    fun switchAccount(id: String) {
        val json = vaultJson ?: return
        viewModelScope.launch {
            try {
                val updated = withContext(Dispatchers.IO) { switchVault(json, id) }
                persist(updated)
                // Locks after persisting so the previous account's session cannot sign for the new
                // one; the lock screen forces a fresh unlock.
                lockSession()
                loadPublic()
                screen = Screen.Lock
                SecureLog.log("vault", "switched account")
            } catch (e: Exception) { message = coreMessage(e) }
        }
    }

    fun chooseCluster(next: String) {
        // Any other cluster name is ignored.
        if (next != "mainnet" && next != "devnet") return
        cluster = next
        settings.cluster = next
        clusterMismatch = false
        SecureLog.log("net", "showing $next")
        refresh()
    }

    fun setCustomRpc(url: String) {
        if (url.isBlank()) {
            // A blank URL clears the override for the current cluster only.
            settings.setCustomRpc(cluster, "")
            message = "Using the public $cluster endpoint."
            refresh()
            return
        }
        // A non-https URL leaves the setting unchanged.
        if (!ClusterPolicy.isHttpsRpc(url)) { message = "RPC URL must start with https://"; return }
        settings.setCustomRpc(cluster, url)
        SecureLog.log("net", "custom rpc host set")
        refresh()
    }

    fun setAutoLock(ms: Long) {
        settings.autoLockMs = ms
        autoLockChoice = ms
        touch()
        SecureLog.log("lock", "timeout updated")
    }

    fun setSessionDays(days: Int) {
        settings.sessionDays = days
    }

    fun refreshSessions() {
        connectedSites = settings.connectedSites()
    }

    fun beginExternalSign(method: String, payloads: List<String>, origin: String) {
        val check = this
        // One-shot responder: it clears MwaHub.onResult and itself before invoking, so a repeated
        // result reaches no callback.
        webResponder = { _, ok, payload ->
            val done = MwaHub.onResult
            MwaHub.onResult = null
            check.webResponder = null
            done?.invoke(ok, if (!ok) emptyList() else if (method == "signTransaction") {
                // For signTransaction the payload carries newline-separated base64 transactions;
                // each non-blank line is decoded, and bad base64 throws.
                payload.lines().filter { it.isNotBlank() }.map {
                    Base64.getDecoder().decode(it)
                }
            } else listOf(check.signatureOf(payload)))
        }
        if (method == "signMessage") {
            // Only the first payload is shown for signMessage; none gives an empty string.
            val s1 = payloads.firstOrNull()
            askWebMessage("base64", s1 ?: "", "mwa", origin)
        } else {
            askWebSign(method, payloads, "mwa", origin)
        }
    }

    companion object {
        fun coreMessage(e: Throwable): String =
            if (e is CoreException.Refused) e.reason else e.message ?: "Something went wrong"

        fun parseTokenAmount(text: String, decimals: Int): Long {
            // Throws NumberFormatException on blank or non-numeric text.
            val value = BigDecimal(text.trim())
            if (value.signum() <= 0) error("Amount must be greater than zero")
            val scaled = value.movePointRight(decimals)
            // Throws ArithmeticException when the text has more fractional digits than decimals
            // allow; "1.5" with 6 decimals gives 1500000, while "0.0000001" with 6 decimals
            // throws.
            return scaled.toBigIntegerExact().toLong()
        }
    }

}
