package net.ixleria.app.wallet

import android.app.Application
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.math.BigDecimal
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ixleria.core.CoreException
import net.ixleria.core.Session
import net.ixleria.core.previewSignMessage

class WalletModel(application: Application) : AndroidViewModel(application) {

    // Id of whoever asked for the last QR scan: "send" or a web request id.
    private var scanRequest: String? = null

    var session: Session? = null
        private set

    private var vaultJson: String? = null

    var webResponder: ((String, Boolean, String) -> Unit)? = null

    private val settings = AppSettings(application)

    internal val rpc = SolanaRpc()

    companion object {
        fun coreMessage(e: Throwable): String =
            if (e is CoreException.Refused) e.reason else e.message ?: "Something went wrong"

        fun parseTokenAmount(text: String, decimals: Int): Long {
            // Blank or malformed text throws NumberFormatException here, before the sign check
            // runs.
            val value = BigDecimal(text.trim())
            check(value.signum() > 0) { "Amount must be greater than zero" }
            // Shifts to the token's smallest unit: "1.5" with 9 decimals becomes 1500000000.
            val scaled = value.movePointRight(decimals)
            // Throws ArithmeticException when the text has more fractional digits than the token
            // allows, e.g. "0.0000000001" with 9 decimals.
            return scaled.toBigIntegerExact().toLong()
        }
    }

    fun recentRecipients(): List<Recents.Person> =
        Recents.pick(TxLog(getApplication<Application>()).all(address), addressBook)

    fun finishFingerprintOffer(enable: Boolean, activity: FragmentActivity? = null) {
        if (!enable) {
            fingerprintOffer = null
            return
        }
    }

    fun clearFingerprintOffer() {
        fingerprintOffer = null
    }

    fun finishScan(raw: String?) {
        val id = scanRequest
        // Cleared before acting so a repeated scan result cannot answer the same request twice.
        scanRequest = null
        // Set first; presentSend may replace it with the send screen.
        screen = Screen.Web
        if (id == "send") {
            val pay = AlertLogic.parsePay(raw)
            if (pay != null) {
                presentSend(pay.address, pay.amountSol?.toString())
            } else if (!raw.isNullOrBlank()) {
                message = "That code is not a Solana address."
                presentSend()
            } else {
                presentSend()
            }
            return
        }
        // No pending request means the result has no one to answer.
        if (id == null) return
        // A scan started by a web page answers that page.
        if (raw.isNullOrBlank()) {
            webResponder?.invoke(id, false, "cancelled")
            return
        }
        val pay = AlertLogic.parsePay(raw)
        webResponder?.invoke(id, pay != null, pay?.address ?: "unreadable code")
    }

    fun openSiteWallet() {
        showSite()
    }

    fun openReceiveFromPage() {
        screen = Screen.Receive
    }

    fun openSendFromPage() {
        presentSend()
    }

    fun openReclaimFromPage() {
        screen = Screen.Reclaim
        // Old rows and note are cleared before the lookup so stale results never show while it
        // runs.
        reclaimRows = emptyList()
        reclaimNote = "Looking for empty accounts\u2026"
        val owner = address
        if (owner.isBlank()) {
            reclaimNote = "Nothing to reclaim."
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            val found = runCatching { rpc.emptyTokenAccounts(owner) }
            // Screen state is written on the main thread only; the RPC call stays on IO.
            withContext(Dispatchers.Main) {
                found.fold(
                    onSuccess = { rows ->
                        reclaimRows = rows
                        reclaimNote = if (rows.isEmpty()) "Nothing to reclaim." else ""
                    },
                    onFailure = { reclaimNote = coreMessage(it) },
                )
            }
        }
    }

    fun retryReclaim() {
        openReclaimFromPage()
    }

    fun openHelp(from: Screen = screen) {
        // Opening help from help returns to settings, so help never returns to itself.
        helpReturn = if (from == Screen.Help) Screen.Settings else from
        screen = Screen.Help
    }

    fun openHelpFromTour() {
        settings.tourSeen = true
        // Without a vault there is no wallet to return to, so help leads back to the welcome
        // screen.
        helpReturn = if (vaultJson == null) Screen.Welcome else Screen.Web
        screen = Screen.Help
    }

    fun showTipsAgain() {
        tipsSeen = HelpTips.reset()
        settings.tipsSeen = tipsSeen
        message = "Tips will show again."
    }

    fun dismissTip(url: String?) {
        val surface = HelpTips.surfaceOf(url) ?: return
        tipsSeen = HelpTips.dismiss(tipsSeen, surface)
        settings.tipsSeen = tipsSeen
    }

    fun openVaultSettings() {
        if (sessionLocked) {
            screen = Screen.Lock
            return
        }
        screen = Screen.Settings
    }

    fun noteWebUrl(url: String?) {
        val page = OriginPolicy.pageUrl(url) ?: return
        webStartUrl = HomeLinks.rewrite(page)
    }

    fun setAutoConnect(on: Boolean) {
        settings.autoConnectVibe = on
        autoConnectOn = on
        // Bumping the counter gives a new value to anything keyed on webGeneration after the
        // setting changes.
        webGeneration++
    }

    fun openNativeWallet() {
        showSite()
    }

    fun openRoute(route: AppRoutes.Route) {
        if (route is AppRoutes.Route.Rejected) {
            message = route.reason
            return
        }
        // Hold the route until the wallet is unlocked; installs need no unlock.
        if (vaultJson != null && sessionLocked && route !is AppRoutes.Route.Install) {
            pendingRoute = route
            screen = Screen.Lock
            return
        }
        applyRoute(route)
    }

    private fun applyRoute(route: AppRoutes.Route) {
        when (route) {
            is AppRoutes.Route.Install -> {
                if (vaultJson == null) {
                    screen = if (settings.tourSeen) Screen.Welcome else Screen.Tour
                } else {
                    showSite()
                }
            }
            is AppRoutes.Route.Connect ->
                askConnect("deeplink", route.origin, route.origin, flag = false)
            is AppRoutes.Route.Open -> {
                val token = route.native as? AppRoutes.Native.Token
                // Sell is checked before buy, so a URL that matches both opens the sell flow.
                if (token != null && PriceTarget.isSell(route.url)) {
                    openSell(token.mint, "")
                } else if (token != null && route.url.contains("side=buy")) {
                    openBuy(token.mint, "")
                } else {
                    webStartUrl = HomeLinks.rewrite(route.url)
                    webGeneration++
                    screen = Screen.Web
                }
            }
            is AppRoutes.Route.Pay -> {
                pendingPay = route.request
                screen = Screen.Pay
            }
            is AppRoutes.Route.Rejected -> message = route.reason
        }
    }

    fun consumePendingRoute() {
        val route = pendingRoute ?: return
        // Cleared before applying so the held route runs once even if this is called again.
        pendingRoute = null
        applyRoute(route)
    }

    fun approveConnect() {
        val id = connectRequest ?: return
        // Both the request id and the origin must be present; otherwise the request stays open.
        val origin = connectOrigin ?: return
        settings.connectSite(origin, address = address)
        connectedSites = settings.connectedSites()
        MwaHub.publicKey = runCatching { Base58.decode(address) }.getOrNull()
        // Request fields are cleared before answering, so a second approve or reject finds nothing
        // to act on.
        connectRequest = null
        connectOrigin = null
        connectName = null
        connectIcon = null
        // Mobile Wallet Adapter requests use the fixed id "mwa".
        if (id == "mwa") {
            MwaHub.completeConnect(true)
        } else {
            webResponder?.invoke(id, true, address)
        }
        SecureLog.log("web", "connected")
    }

    fun rejectConnect() {
        val id = connectRequest ?: return
        connectRequest = null
        connectOrigin = null
        connectName = null
        connectIcon = null
        if (id == "mwa") {
            MwaHub.completeConnect(false)
        } else {
            webResponder?.invoke(id, false, "connection rejected")
        }
    }

    fun askWebSign(method: String, txs: List<String>, requestId: String, origin: String) {
        // Checks run in order: site permission, then a single open approval, then a non-empty
        // list.
        if (!VibeBridge.maySign(origin, autoConnectOn, !sessionLocked, settings.connectedSites())) {
            webResponder?.invoke(requestId, false, "Connect this site first")
            return
        }
        if (approval != null) {
            webResponder?.invoke(requestId, false, "Another approval is already open")
            return
        }
        if (txs.isEmpty()) {
            webResponder?.invoke(requestId, false, "Missing transaction")
            return
        }
        // Only the first transaction is previewed; the full list goes along for signing.
        viewModelScope.launch {
            busy = true
            try {
                showTxApproval(
                    txs.first(),
                    true,
                    origin,
                    requestId,
                    method,
                    method == "signAndSendTransaction",
                    txs,
                )
            } catch (e: Exception) {
                webResponder?.invoke(requestId, false, coreMessage(e))
            } finally {
                // Reset in finally so a failed approval never leaves the wallet marked busy.
                busy = false
            }
        }
    }

    fun askSignInMessage(message: String, requestId: String, origin: String) {
        // Accepts either a full page URL on the sign-in origin or the bare origin itself.
        if (OriginPolicy.originOf(origin) != "https://signin.example" && origin != "https://signin.example") {
            // A blank request id gets no reply, and the approval is stored without an id.
            if (requestId.isNotBlank()) {
                webResponder?.invoke(requestId, false, "origin not allowed")
            }
            return
        }
        val b64 = Base64.getEncoder().encodeToString(message.toByteArray(Charsets.UTF_8))
        // A failed preview leaves the view null; the approval still opens with the raw encoded
        // message.
        val view = runCatching { previewSignMessage(b64) }.getOrNull()
        approval = Approval(
            "Sign in to Vibe",
            origin,
            null,
            view,
            b64,
            emptyList(),
            true,
            requestId.takeIf { it.isNotBlank() },
            "signInMessage",
            emptyList(),
            0,
            emptyList(),
            emptyList(),
            false,
        )
    }

    fun startAccountSync() {
        // The lambda ends in Unit so it fits the callback requestUnlock expects.
        val go = {
            viewModelScope.launch { syncAccounts() }
            Unit
        }
        if (!sessionLocked && session != null) {
            go()
        } else {
            // A locked or absent session is unlocked first; the sync starts from the unlock
            // callback.
            requestUnlock(PasswordPurpose.Unlock, go)
        }
    }
}
