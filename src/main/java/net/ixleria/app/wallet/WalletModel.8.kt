package net.ixleria.app.wallet

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ixleria.app.ui.VibeLook
import net.ixleria.app.ui.VibeLooks
import net.ixleria.app.ui.VibeWidget
import net.ixleria.core.CoreException
import net.ixleria.core.Session

// This file is one excerpt of the WalletModel class. It covers theme selection,
// send, pay, DCA and token approval actions. The members below belong to other
// parts of the class and are used here:
//   var screen: Screen
//   var message: String
//   val address: String
//   val tokens: List<SolanaRpc.TokenRow>
//   val sessionLocked: Boolean
//   var scoreWarning: String
//   val pendingPay: PayLinks.Request?
//   var dcaMint: String
//   var dcaSymbol: String
//   var sendOpen: Boolean
//   var look: VibeLook
//   var followSystem: Boolean
//   var pendingRecipient: String
//   var pendingSendAmount: String
//   var pendingSendMint: String
//   var themeBusy: Boolean
//   var themeNote: String
//   var themePush: String
//   fun requestUnlock(purpose: PasswordPurpose, then: () -> Unit)
//   fun openReceiveFromPage()
class WalletModel(application: Application) : AndroidViewModel(application) {
    internal var session: Session? = null
    private val settings = AppSettings(application)
    internal val rpc = SolanaRpc()

    companion object {
        fun coreMessage(e: Throwable): String = when (e) {
            is CoreException.Refused -> e.reason
            else -> e.message ?: "Something went wrong"
        }

        /**
         * Converts a human token amount string ("1.5") into base units with
         * BigDecimal, never through double.
         */
        fun parseTokenAmount(text: String, decimals: Int): Long {
            // Blank or non-numeric text throws NumberFormatException here.
            val parsed = BigDecimal(text.trim())
            // Zero and negative amounts fail with IllegalStateException carrying this message.
            check(parsed.signum() > 0) { "Amount must be greater than zero" }
            // toBigIntegerExact throws ArithmeticException when the text has more fractional
            // digits than decimals allows, so amounts are never rounded. For example, "1.5" with 9
            // decimals gives 1500000000, while "0.0000000001" with 9 decimals throws.
            return parsed.movePointRight(decimals).toBigIntegerExact().toLong()
        }
    }

    fun pickBuiltin(id: String) {
        if (!ThemeSync.pushesBack(ThemeSync.Cause.USER_PICK)) return
        val preserved = look
        // Only the palette comes from the built-in look; the user's images and preferences carry
        // over from the current look.
        val picked = VibeLooks.byId(id).copy(
            heroPath = preserved.heroPath,
            bannerPath = preserved.bannerPath,
            cardPath = preserved.cardPath,
            stripPath = preserved.stripPath,
            pagePath = preserved.pagePath,
            thumbPath = preserved.thumbPath,
            reducedMotion = preserved.reducedMotion,
            currency = preserved.currency,
            language = preserved.language,
            sounds = preserved.sounds,
            hideBalances = preserved.hideBalances,
        )
        val store = ThemeStore(getApplication())
        // Clearing followSystem in both places makes later applySystem calls return early, so a
        // system light or dark switch cannot overwrite this pick.
        store.followSystem = false
        followSystem = false
        store.remember(picked)
        look = picked
        themePush = ThemeSync.colorScript(id)
        viewModelScope.launch {
            // A failed widget refresh is ignored and leaves the chosen look in place.
            runCatching { VibeWidget().updateAll(getApplication()) }
        }
    }

    /** Installs a gallery pack off the main thread, then applies it on the main thread. */
    fun pickPack(pack: GalleryPack) {
        if (!ThemeSync.pushesBack(ThemeSync.Cause.USER_PICK)) return
        themeBusy = true
        themeNote = "Downloading ${pack.name}…"
        viewModelScope.launch(Dispatchers.IO) {
            // A failed install yields null, which is still handed to applyInstalledPack so the
            // busy state can end.
            val adopted = runCatching {
                ThemeGallery(getApplication()).install(pack, look.reducedMotion)
            }.getOrNull()
            // The pack is applied on the main thread before the widget refresh, so widgets read
            // the new look.
            withContext(Dispatchers.Main) { applyInstalledPack(adopted, pack) }
            runCatching { VibeWidget().updateAll(getApplication()) }
        }
    }

    /** Hands the surface back to the phone's light or dark mode. */
    fun useSystemTheme(systemIsDark: Boolean) {
        // followSystem must be true before applySystem runs, because applySystem returns without
        // changes otherwise.
        ThemeStore(getApplication()).followSystem = true
        followSystem = true
        applySystem(systemIsDark)
        themePush = ThemeSync.colorScript(if (systemIsDark) "dark" else "reef")
    }

    /**
     * Applies the system light or dark palette when the user follows the
     * system, keeping the user's own preferences.
     */
    fun applySystem(systemIsDark: Boolean) {
        if (!followSystem) return
        lateinit var base: VibeLook
        base = if (systemIsDark) VibeLooks.dark else VibeLooks.reef
        val keep = look
        look = base.copy(
            reducedMotion = keep.reducedMotion,
            currency = keep.currency,
            language = keep.language,
            sounds = keep.sounds,
            hideBalances = keep.hideBalances,
        )
    }

    /** Theme payload for the current look. */
    fun themePayload(): String = ThemeStore(getApplication()).payload(look)

    fun openCopyTrading() { screen = Screen.Copy }

    fun openRequest() {
        // A request is shown through the page's receive sheet.
        openReceiveFromPage()
    }

    fun openDca(mint: String, symbol: String = "") {
        dcaMint = mint
        dcaSymbol = symbol
        screen = Screen.Dca
    }

    /** Moves a parsed pay link into the send sheet, fields prefilled. */
    fun reviewPay() {
        val request = pendingPay ?: return
        val spl = request.spl
        // A blank spl or "SOL" means native SOL, so no token row is looked up.
        val held = if (spl.isNullOrBlank() || spl == "SOL") {
            null
        } else {
            tokens.firstOrNull { it.mint == spl }
        }
        // A link for a token mint this wallet does not hold stops here with a message, and the
        // send sheet stays closed.
        if (!spl.isNullOrBlank() && spl != "SOL" && held == null) {
            message = "That token is not in this wallet, so this pay link cannot be sent yet."
            return
        }
        held?.let { flagToken(it.mint) }
        presentSend(request.to, request.amount ?: "", held?.mint)
    }

    /** Opens the send sheet with the given fields prefilled. */
    fun presentSend(to: String? = null, amount: String? = null, mint: String? = null) {
        // Every field starts empty unless the caller is prefilling it.
        pendingRecipient = to ?: ""
        pendingSendAmount = amount ?: ""
        pendingSendMint = mint ?: ""
        message = SendMath.keepBanner(message)
        sendOpen = true
    }

    /** Opens the review for one saved DCA plan, unlocking first when needed. */
    fun reviewDca(id: String) {
        // An unknown plan id does nothing.
        val plan = DcaBook(getApplication()).list().firstOrNull { it.id == id } ?: return
        flagToken(plan.mint)
        val ready: () -> Unit = { viewModelScope.launch { reviewDcaPlan(plan) } }
        // A locked or missing session runs the review only after unlocking.
        if (sessionLocked || session == null) {
            requestUnlock(PasswordPurpose.Unlock, ready)
        } else {
            ready()
        }
    }

    /** Looks up a warning for a token and shows it when there is one. */
    fun flagToken(mint: String) {
        viewModelScope.launch {
            val warning = withContext(Dispatchers.IO) { flagWarning(mint) }
            // A blank or null result leaves any earlier warning in place.
            if (!warning.isNullOrBlank()) scoreWarning = warning
        }
    }

    /** Last saved portfolio snapshot. */
    fun portfolioSnapshot(): String = settings.portfolioSnapshot
    fun rememberPortfolio(json: String) { settings.portfolioSnapshot = json }

    /** Opens the revoke review for one token approval, unlocking first when needed. */
    fun reviewRevoke(account: String, mint: String, program: String) {
        val go: () -> Unit = { viewModelScope.launch { reviewRevokeAccount(account, program) } }
        if (sessionLocked || session == null) requestUnlock(PasswordPurpose.Unlock, go) else go()
    }

    fun scanApprovals() {
        if (address.isBlank()) return
        viewModelScope.launch(Dispatchers.IO) {
            // An RPC failure is treated as no approvals found.
            val found = runCatching { rpc.delegates(address) }.getOrDefault(emptyList())
            for (row in found) {
                SiteNotes.showRevoke(
                    getApplication(), row.mint, row.account, row.program,
                )
            }
        }
    }

}
