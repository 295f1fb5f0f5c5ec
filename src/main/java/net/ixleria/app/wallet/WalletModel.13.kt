package net.ixleria.app.wallet

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.math.BigDecimal
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ixleria.core.AltAccount
import net.ixleria.core.CoreException
import net.ixleria.core.Session
import net.ixleria.core.previewSignMessage

class WalletModel(application: Application) : AndroidViewModel(application) {
    val settings = AppSettings(application)

    internal var session: Session? = null

    /** Callback for answering web requests: request id, success, and result or error text. */
    var webResponder: ((String, Boolean, String) -> Unit)? = null

    companion object {
        /** User-facing text for an error; a core refusal gives its reason. */
        fun coreMessage(e: Throwable): String =
            if (e is CoreException.Refused) e.reason else e.message ?: "Something went wrong"

        /** Converts a decimal amount to base units; the amount must be positive and fit [decimals] exactly. */
        fun parseTokenAmount(text: String, decimals: Int): Long {
            // Blank or non-numeric text throws here before the sign check runs.
            val value = BigDecimal(text.trim())
            check(value.signum() > 0) { "Amount must be greater than zero" }
            // The value must fit the decimals exactly: "1.5" at 6 decimals gives 1500000, while
            // "0.0000001" at 6 decimals throws because a fraction remains.
            return value.movePointRight(decimals).toBigIntegerExact().toLong()
        }
    }

    /** Re-reads the linked account now. A not_logged_in error clears the stored token. */
    fun refreshLinkedAccount() {
        val token = settings.vibeToken
        // With no stored token, a full account sync runs instead of a refresh.
        if (token.isBlank()) {
            startAccountSync()
            return
        }
        viewModelScope.launch {
            setBusy(true)
            try {
                applyAccountPull(token)
                setMessage("Favorites synced.")
            } catch (e: Exception) {
                // Checks both the parsed error code and the raw message text, so a not_logged_in
                // error is caught either way.
                if (AccountLink.errorOf(e.message.orEmpty()) == "not_logged_in" ||
                    e.message?.contains("not_logged_in") == true) {
                    settings.vibeToken = ""
                }
                setMessage(e.message ?: "Could not sync favorites.")
            } finally {
                setBusy(false)
            }
        }
    }

    /**
     * The shared post-login pull: rotate to the current token first, then store
     * the account's wallets, merge the watchlist, take buy-with from the prefs,
     * and push local-only favorites up.
     */
    internal suspend fun applyAccountPull(token: String) {
        // 1) ROTATE to the current token.
        val rotated = withContext(Dispatchers.IO) { rotateToken(token) }
        // A null or blank rotation result keeps the existing token.
        if (!rotated.isNullOrBlank()) settings.vibeToken = rotated
        // Read back after rotation so the later calls use whichever token is now stored.
        val use = settings.vibeToken
        // 2) READ the account.
        val me = withContext(Dispatchers.IO) { accountCall { it.accountMe(use) } }
        if (!AccountLink.ok(me)) {
            throw IllegalStateException(AccountLink.errorOf(me) ?: "Could not read the account.")
        }
        // 3) PREFS for buy-with.
        val prefs = withContext(Dispatchers.IO) { accountCall { it.accountPrefs(use) } }
        // 4) MERGE.
        val remoteWatch = AccountLink.watchOf(me)
        settings.linkedWallets = AccountLink.walletsOf(me).joinToString("\n")
        val mergedWatch = AccountLink.mergeWatch(settings.watchlist(), remoteWatch)
        settings.setWatchlist(mergedWatch)
        setWatchlist(mergedWatch)
        if (prefs != null) AccountLink.defaultBuyOf(prefs)?.let { settings.defaultBuySol = it }
        // 5) PUSH local favorites not already on the server.
        val toPush = mergedWatch - remoteWatch
        withContext(Dispatchers.IO) {
            for (sym in toPush) accountCall { it.walletWatch(sym, "add", use) }
        }
    }

    fun askWebMessage(
        encoding: String, payload: String, requestId: String, origin: String,
        page: String = "", caller: String = "",
    ) {
        if (!VibeBridge.maySign(origin, autoConnectOn, !sessionLocked, settings.connectedSites())) {
            webResponder?.invoke(requestId, false, "Connect this site first"); return
        }
        // Undecodable base64 yields empty text, which is used only as a fallback for the preview
        // text.
        val plain = if (encoding == "base64") {
            runCatching { String(Base64.getDecoder().decode(payload)) }.getOrDefault("")
        } else payload
        // Log the request before any approval sheet is shown.
        SecureLog.log(
            "sign",
            "message request page=${SignInLog.page(page)} caller=${SignInLog.caller(caller)}",
        )
        // The preview and signing always take base64, so raw text is encoded first.
        val b64 = if (encoding == "base64") payload
            else Base64.getEncoder().encodeToString(payload.toByteArray())
        // A failed preview leaves v null, which always sends the request to the approval sheet.
        val v = runCatching { previewSignMessage(b64) }.getOrNull()
        val pageHost = OriginPolicy.originOf(page)
        // maySign() accepts any connected page; only the home site's own
        // sign-in message may skip the approval sheet.
        if (signInAuto && origin == "https://kestrelpay.example" &&
            (page.isBlank() || pageHost == "https://kestrelpay.example") && v != null && !v.blocked) {
            // Falls back to the decoded payload when the preview gives no text.
            val text = v.text.ifBlank { plain }
            if (SignInMessages.allows(origin, text)) { autoSignMessage(b64, requestId); return }
        }
        setApproval(Approval(
            "Sign message", origin, null, v, b64, emptyList<AltAccount>(), true, requestId,
            "signMessage", emptyList<String>(), 0, emptyList<String>(), emptyList<String>(), false,
        ))
    }

    /** Turns automatic signing of the home site's sign-in message on or off. */
    fun allowSignInMessages(on: Boolean) {
        settings.signInAutoVibe = on
        // Updating both the stored setting and the in-memory flag makes the change apply now and
        // after a restart.
        signInAuto = on
        SecureLog.log(
            "sign",
            if (on) "signin auto on for kestrelpay.example" else "signin auto revoked",
        )
    }

    /** Sign a validated sign-in message with no approval sheet. */
    private fun autoSignMessage(b64: String, requestId: String) {
        viewModelScope.launch {
            setBusy(true)
            try {
                // A locked wallet throws here, and the catch answers the request as failed.
                val s = session ?: error("Wallet is locked")
                val signed = withContext(Dispatchers.IO) { loadGenesis(getApplication()) }
                val sig = withContext(Dispatchers.Default) {
                    signWith(s, b64, signed, getApplication())
                }
                webResponder?.invoke(requestId, true, Base64.getEncoder().encodeToString(signatureOf(sig)))
                Toast.makeText(getApplication(), "Signed in with Kestrel Pay", Toast.LENGTH_SHORT).show()
                SecureLog.log("sign", "signin auto")
            } catch (e: Exception) {
                webResponder?.invoke(requestId, false, coreMessage(e))
            } finally {
                setBusy(false)
            }
        }
    }
}
