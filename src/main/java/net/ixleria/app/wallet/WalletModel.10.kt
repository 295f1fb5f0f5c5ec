package net.ixleria.app.wallet

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.math.BigDecimal
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ixleria.app.ui.WebNav
import net.ixleria.core.CoreException
import net.ixleria.core.Session

class WalletModel(application: Application) : AndroidViewModel(application) {

    companion object {
        fun coreMessage(e: Throwable): String =
            if (e is CoreException.Refused) e.reason else e.message ?: "Something went wrong"

        /// Parses a positive decimal amount into base units; more decimals
        /// than the token has are rejected.
        fun parseTokenAmount(text: String, decimals: Int): Long {
            // Blank or non-numeric text throws NumberFormatException here; zero or negative
            // amounts fail the check below with IllegalStateException.
            val value = BigDecimal(text.trim())
            check(value.signum() > 0) { "Amount must be greater than zero" }
            // With 6 decimals, "1.5" becomes 1500000; "0.0000001" leaves a fraction, so
            // toBigIntegerExact throws ArithmeticException.
            return value.movePointRight(decimals).toBigIntegerExact().toLong()
        }
    }

    private var session: Session? = null
    val settings: AppSettings = AppSettings(application)

    var alerts: List<WatchAlert> by mutableStateOf(emptyList())

    private var webResponder: ((String, Boolean, String) -> Unit)? = null

    /// A reply may be a base58 signature of 64 bytes, a base64 blob whose
    /// first byte is 1 followed by the 64 signature bytes, or anything else,
    /// which is returned as its UTF-8 bytes.
    internal fun signatureOf(payload: String): ByteArray {
        // Only an exact 64-byte base58 decode counts as a signature; any other length falls
        // through to the base64 form.
        val base58 = runCatching { Base58.decode(payload.trim()) }.getOrNull()
        if (base58 != null && base58.size == 64) return base58
        // Only the first line is base64-decoded, so any trailing lines are ignored.
        val raw = runCatching { Base64.getDecoder().decode(payload.lineSequence().first()) }.getOrNull()
        // This takes the 64 bytes after the leading 1; any bytes after index 64 are dropped.
        if (raw != null && raw.size > 65 && raw[0] == 1.toByte()) return raw.copyOfRange(1, 65)
        return payload.toByteArray(Charsets.UTF_8)
    }

    fun skipBackupWarning() {
        settings.backupSkipped = true
        message = "You skipped the backup warning. The recovery phrase is the only way back in."
    }

    fun askConnect(
        requestId: String,
        origin: String,
        name: String? = null,
        icon: String? = null,
        unverified: Boolean = false,
    ) {
        if (!originAllowed(origin)) {
            webResponder?.invoke(requestId, false, "origin not allowed")
            // The result callback is cleared after firing, so a rejected connect reports only
            // once.
            MwaHub.onResult?.invoke(false, emptyList())
            MwaHub.onResult = null
            return
        }
        // A remembered site connects without asking again.
        if (settings.connectedSites().contains(origin)) {
            webResponder?.invoke(requestId, true, address)
            if (requestId == "mwa") MwaHub.completeConnect(true)
            return
        }
        connectOrigin = origin
        connectRequest = requestId
        connectName = name ?: origin
        connectIcon = icon
        connectUnverified = unverified
    }

    fun openHome() {
        webStartUrl = "https://home-site.example/?app=1"
        resumeSite()
    }

    fun showSite() {
        webStartUrl = "https://home-site.example/wallet.html?app=1"
        resumeSite()
    }

    fun openWeb(url: String) {
        webStartUrl = HomeLinks.rewrite(url)
        resumeSite()
    }

    fun openVibeCheck(mint: String = checkMint) {
        openWeb(HomeLinks.vibeCheckPage(mint))
    }

    fun openDock(label: String) {
        when (label) {
            "Wallet" -> showSite()
            "Home" -> openHome()
            "More" -> WebNav.clickMore()
            "Signal" -> openWeb("https://home-site.example/signal.html?app=1")
            "Swap" -> openWeb("https://home-site.example/swap.html?app=1")
            "Insights" -> openWeb("https://home-site.example/insights.html?app=1")
        }
    }

    fun resumeSite() {
        webLoading = true
        webError = null
        // Keep the current page only if it is openable or a login callback;
        // otherwise fall back to the home page.
        val current = webStartUrl
        val page = if (current != null &&
            (OriginPolicy.pageUrl(current) != null || XLogin.isCallback(current))
        ) current else null
        webStartUrl = HomeLinks.rewrite(page ?: "https://home-site.example/?app=1")
        webGeneration += 1
        screen = Screen.Web
        // The dock tour is shown until it has been seen once.
        if (!settings.coachSeen) {
            coachStep = 0
            coachOpen = true
        }
    }

    /// Advances the tour; past the last step it closes and is marked seen.
    fun dismissCoach() {
        // Steps run 0 to 3, so the tour closes on the dismiss made at step 3.
        if (coachStep >= 3) {
            coachOpen = false
            settings.coachSeen = true
        } else {
            coachStep += 1
        }
    }

    fun resetCoach() {
        settings.coachSeen = false
        coachStep = 0
        coachOpen = true
        screen = Screen.Web
    }

    fun chooseBiometricSign(on: Boolean) {
        settings.biometricSign = on
        biometricSign = on
    }

    fun refreshAlerts() {
        viewModelScope.launch {
            alerts = AlertBook(getApplication()).alerts()
        }
    }

    internal fun noteAlertChange() {
        // All alert timestamps are epoch seconds; this local edit time is compared with the remote
        // record to decide whether to push.
        settings.alertUpdated = System.currentTimeMillis() / 1000
        syncAlerts()
    }

    fun syncAlerts() {
        if (!settings.alertSync || address.isBlank()) return
        if (session == null) return
        val now = System.currentTimeMillis() / 1000
        // A Wait reply sets alertRetryAt, and no sync starts before that time.
        if (now < settings.alertRetryAt) return
        viewModelScope.launch {
            val wallet = address
            val out = signedRead(wallet) ?: return@launch
            when (AlertSync.step(out.code)) {
                AlertSync.Step.Wait -> {
                    settings.alertRetryAt =
                        System.currentTimeMillis() / 1000 + out.retryAfterSec
                    return@launch
                }
                AlertSync.Step.Leave -> return@launch
                AlertSync.Step.Reread, AlertSync.Step.Apply -> applyRemote(out.remote)
            }
            // Push only when the local edit is newer than the remote record.
            val local = withContext(Dispatchers.IO) { loadLocalAlerts(this@WalletModel) }
            // After applyRemote takes a newer record, alertUpdated equals its time, so nothing is
            // pushed back.
            val remoteUpdated = out.remote?.updated ?: 0L
            if (settings.alertUpdated > remoteUpdated) pushAlerts(wallet, local)
        }
    }

    private suspend fun applyRemote(remote: AlertSync.Remote?) {
        val r = remote ?: return
        // A remote record that is not newer than the local edit is ignored.
        if (r.updated <= settings.alertUpdated) return
        // Only enabled alerts are kept, the first entry per mint wins, and at most 100 are kept.
        val merged = r.alerts
            .filter { it.enabled }
            .distinctBy { it.mint }
            .take(100) // at most 100 alerts
            .map { WatchAlert(it.mint, pct = it.pct, above = it.above, below = it.below) }
        // Rows are saved before alertUpdated moves forward, so if saving throws, the remote record
        // stays newer and is applied on the next sync.
        withContext(Dispatchers.IO) { saveAlertRows(this@WalletModel, merged) }
        settings.alertUpdated = r.updated
        alerts = merged
    }

    /// Signs a read request for the wallet's alerts and fetches them; null when
    /// the clock check fails, the local record is newer or signing is refused.
    private suspend fun signedRead(wallet: String): AlertSync.Outcome? {
        val ts = System.currentTimeMillis() / 1000
        // A read is not signed when the clock is behind the last local edit time.
        if (!AlertSync.clockOk(ts, ts) || ts < settings.alertUpdated) return null
        val sig = signAlert(AlertSync.readMessage(wallet, ts)) ?: return null
        return withContext(Dispatchers.IO) { AlertSync.read(wallet, ts, sig) }
    }
}
