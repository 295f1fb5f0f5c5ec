package net.ixleria.app.wallet

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ixleria.app.ui.VibeWidget
import net.ixleria.core.CoreException
import net.ixleria.core.Session
import org.json.JSONObject

class WalletModel(application: Application) : AndroidViewModel(application) {
    var session: Session? = null
        private set
    private var vaultJson: String? = null

    private lateinit var settings: AppSettings

    fun unlockWithBiometricPassword(password: String) {
        // Returns silently when no vault is stored.
        val json = vaultJson ?: return
        viewModelScope.launch {
            busy = true
            try {
                session = withContext(Dispatchers.IO) { unlockVault(json, password) }
                sessionLocked = false
                noteSuccess()
                // A pending route opens the web screen; otherwise the last site is resumed.
                if (pendingRoute == null) resumeSite() else screen = Screen.Web
                touch()
                refresh()
                consumePendingRoute()
                SecureLog.log("lock", "unlocked with biometrics")
            } catch (e: Exception) {
                message = "Fingerprint unlock failed. Use your password."
                SecureLog.log("lock", "biometric unwrap failed: ${coreMessage(e)}")
            } finally {
                busy = false
            }
        }
    }

    /**
     * Lock now: disarm the copy grant, drop any pending request, close the session
     * and hide the revealed phrase. Shows the lock screen when a vault exists.
     */
    fun lock() {
        CopyRuntime.disarm(getApplication())
        dropPending("Wallet locked.")
        lockSession()
        revealedPhrase = null
        if (vaultJson != null) screen = Screen.Lock
    }

    /** Adopt theme from a connected app. */
    fun applySiteTheme(params: JSONObject) {
        // Theme storage runs on IO, and UI state is applied only on Main.
        viewModelScope.launch(Dispatchers.IO) {
            val store = ThemeStore(getApplication())
            val look = store.apply(params)
            val dust = store.dustUsd()
            val pnl = store.showPnl()
            withContext(Dispatchers.Main) { applySiteThemeOnMain(look, dust, pnl) }
            // A widget update failure is ignored.
            runCatching { VibeWidget().updateAll(getApplication()) }
        }
    }

    fun refreshGallery() {
        themeLoading = true
        viewModelScope.launch(Dispatchers.IO) {
            val items = ThemeGallery(getApplication()).load()
            withContext(Dispatchers.Main) { showGallery(items) }
        }
    }

    fun importZip(bytes: ByteArray, fileName: String) {
        // Returns silently when a user pick does not push back.
        if (!ThemeSync.pushesBack(ThemeSync.Cause.USER_PICK)) return
        if (bytes.size > 40_000_000) { themeNote = "Zip is too big (max 40 MB)."; return }
        val base = fileName.substringAfterLast('/').substringBeforeLast('.')
        // Keeps only letters, digits, '-' and '_', capped at 48 characters. "My Theme!.zip" gives
        // "MyTheme", and an empty result falls back to "import".
        val id = base.filter { c -> c.isLetterOrDigit() || c == '-' || c == '_' }.take(48).ifBlank { "import" }
        // The label comes from the file name stem only.
        val label = base.ifBlank { "Imported theme" }
        themeBusy = true
        themeNote = "Reading zip…"
        viewModelScope.launch(Dispatchers.IO) {
            val themeId = "zip-$id"
            // A failed install yields a null summary instead of throwing.
            val summary = runCatching {
                ThemeGallery(getApplication()).installBytes(themeId, label, bytes, look.reducedMotion)
            }.getOrNull()
            withContext(Dispatchers.Main) { showInstalled(summary, label) }
            runCatching { VibeWidget().updateAll(getApplication()) }
        }
    }

    fun openSites() {
        siteRows = settings.sessions()
        screen = Screen.Sites
    }

    fun revokeSite(origin: String) {
        settings.revokeSite(origin)
        siteRows = settings.sessions()
        connectedSites = settings.connectedSites()
    }

    fun revokeAllSites() {
        settings.revokeAllSites()
        siteRows = emptyList()
        connectedSites = emptySet()
    }

    fun stopCopyGrant() { CopyRuntime.disarm(getApplication()) }

    companion object {
        fun coreMessage(e: Throwable): String = when (e) {
            is CoreException.Refused -> e.reason
            else -> e.message ?: "Something went wrong"
        }

        /**
         * Parse a human token amount ("2.5") into raw base units using the given decimals.
         */
        fun parseTokenAmount(text: String, decimals: Int): Long {
            // Blank or malformed text throws NumberFormatException here; zero or negative amounts
            // fail the check below with IllegalStateException.
            val amount = BigDecimal(text.trim())
            check(amount.signum() > 0) { "Amount must be greater than zero" }
            // For example, "2.5" with 6 decimals gives 2500000. More fractional digits than
            // decimals make toBigIntegerExact throw ArithmeticException.
            return amount.movePointRight(decimals).toBigIntegerExact().toLong()
        }
    }
}
