/*
 * Holds the wallet app's screen flow and everything the screens draw, as Compose state that
 * recomposes when reassigned. The init block reads the keystore-wrapped vault and picks the first
 * screen. The password flows then open a core Session, kept in a plain field, and lockSession and
 * dropPending tear it down again. Signing requests from web pages and from external apps become
 * one Approval sheet at a time. Each answer goes back through webResponder or MwaHub, depending on
 * the request id. Slow work runs on Dispatchers.IO and writes its results back on the main thread,
 * and alert sync signs its requests with the open session.
 */
package net.ixleria.app.wallet

import android.app.Application
import android.os.SystemClock
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import androidx.glance.appwidget.updateAll
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ixleria.app.data.VibeNet
import net.ixleria.app.push.VibePushHost
import net.ixleria.app.ui.VibeLook
import net.ixleria.app.ui.VibeLooks
import net.ixleria.app.ui.VibeWidget
import net.ixleria.app.ui.WebNav
import net.ixleria.app.ui.shell.VibeShell
import net.ixleria.core.AccountSummary
import net.ixleria.core.AltAccount
import net.ixleria.core.CoreException
import net.ixleria.core.Session
import net.ixleria.core.classifyGenesis
import net.ixleria.core.englishWords
import net.ixleria.core.listAccounts
import net.ixleria.core.previewSignMessage
import net.ixleria.core.previewTransaction
import net.ixleria.core.validateMnemonic
import org.json.JSONObject

/**
 * The wallet's view model: holds the screen flow, the unlocked session and the
 * approval sheets the screens read.
 *
 * Everything the screens read is held in Compose state so that reassigning it recomposes. As an
 * AndroidViewModel it outlives configuration changes and holds the Application, not an Activity.
 */
class WalletModel(application: Application) : AndroidViewModel(application) {

    /**
     * Constants and pure helpers that need no model instance, so the top-level fetchSolUsd and
     * other code can call them too.
     */
    companion object {
        const val WSOL = "So11111111111111111111111111111111111111112"
        const val USDC = "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v"

        /**
         * A refused CoreException shows only its reason, and any other error shows its message. A
         * fixed fallback is used when the message is null, so the banner always gets some text.
         */
        fun coreMessage(e: Throwable): String =
            if (e is CoreException.Refused) e.reason else e.message ?: "Something went wrong"

        // Token amounts are decimal strings; parse exactly by the mint's
        // decimals rather than going through a float.
        fun parseTokenAmount(text: String, decimals: Int): Long =
            BigDecimal(text.trim())
                .also { check(it.signum() > 0) { "Amount must be greater than zero" } }
                .movePointRight(decimals)
                .toBigIntegerExact()
                .also { check(it.bitLength() < 64) { "Amount is too large" } }
                .toLong()
    }

    /**
     * Wraps and unwraps the vault bytes; init reads through it and persist writes through it.
     */
    internal val keystore = KeystoreVault(application)
    val settings = AppSettings(application)
    /**
     * Its enrolled() check gates fingerprint unlock and the enrolment offers. It is cleared when
     * the password changes.
     */
    val biometricSecret = BiometricSecret(application)
    // The cluster shown on screen picks the endpoint, including a custom RPC set for it.
    internal val rpc = SolanaRpc { settings.rpcUrl(cluster) }

    /**
     * These are plain fields rather than Compose state, so changing them never triggers
     * recomposition. Anything drawn on screen belongs in the mutableStateOf block below.
     */
    // The open session, or null while locked.
    internal var session: Session? = null
    /**
     * Reset to null when an approval sheet is rejected.
     */
    internal var accountNonce: String? = null
    // The plaintext vault JSON; persist() stores it wrapped by the keystore.
    private var vaultJson: String? = null
    // Id of whoever asked for the last QR scan: "send" or a web request id.
    private var scanRequest: String? = null
    // Action to run once the password prompt succeeds; dropped when backing out of it.
    private var afterUnlock: (() -> Unit)? = null
    /**
     * Guards submitUnlock and restoreFromPhrase against a second tap while one run is in flight.
     * It is set before the coroutine starts and cleared in its finally block.
     */
    private var unlocking = false
    /**
     * The Application as passed in, used by the init block to build ContactBook and ThemeStore.
     */
    private val app = application

    /**
     * Compared again when a swap warning arrives, so a warning for an earlier mint is dropped.
     */
    var pendingSwapMint: String? = null

    /**
     * The model starts on Screen.Loading with busy set, before any stored data has been read.
     */
    private val screenState = mutableStateOf<Screen>(Screen.Loading)

    /**
     * The screen on display. back() maps most screens to the one before them, and secureScreen
     * reads it.
     */
    var screen: Screen
        get() = screenState.value
        set(value) {
            screenState.value = value
        }

    /**
     * Starts true, so the UI shows work in progress until init finishes and sets it to false.
     */
    private val busyState = mutableStateOf<Boolean>(true)

    /**
     * Raised by the long-running coroutines and lowered in their finally blocks, so an exception
     * still clears it.
     */
    var busy: Boolean
        get() = busyState.value
        set(value) {
            busyState.value = value
        }

    /**
     * The single banner line. Most flows clear it on success and put the error text here on
     * failure.
     */
    private val messageState = mutableStateOf<String?>(null)

    var message: String?
        get() = messageState.value
        set(value) {
            messageState.value = value
        }

    /**
     * Seeded from the stored cluster. chooseCluster writes both this and settings.
     */
    private val clusterState = mutableStateOf<String>(settings.cluster)

    /**
     * The rpc lambda reads this on each call, so changing it points the next request at that
     * cluster's endpoint. ensureCluster compares the RPC's genesis hash against it.
     */
    var cluster: String
        get() = clusterState.value
        set(value) {
            clusterState.value = value
        }

    /**
     * Set by ensureCluster and cleared only by chooseCluster. While it is true, signAfterBiometric
     * refuses to sign.
     */
    private val clusterMismatchState = mutableStateOf<Boolean>(false)

    var clusterMismatch: Boolean
        get() = clusterMismatchState.value
        set(value) {
            clusterMismatchState.value = value
        }

    /**
     * The active account's address, or "" when there is no vault. refresh, syncAlerts,
     * scanApprovals, openReclaimFromPage and enrollAddress all return early when it is blank.
     */
    private val addressState = mutableStateOf<String>("")

    var address: String
        get() = addressState.value
        set(value) {
            addressState.value = value
        }

    /** Every account, in order. */
    private val accountsState = mutableStateOf<List<AccountSummary>>(emptyList())

    /**
     * Filled by loadPublic from the vault JSON; the entry marked active supplies address.
     */
    var accounts: List<AccountSummary>
        get() = accountsState.value
        set(value) {
            accountsState.value = value
        }

    private val balanceTextState = mutableStateOf<String>("")

    var balanceText: String
        get() = balanceTextState.value
        set(value) {
            balanceTextState.value = value
        }

    /** Whether [balanceText] shows the last balance we saw rather than a fresh one. */
    private val balanceFromCacheState = mutableStateOf<Boolean>(false)

    /**
     * Lets the UI mark a cached balance as stale.
     */
    var balanceFromCache: Boolean
        get() = balanceFromCacheState.value
        set(value) {
            balanceFromCacheState.value = value
        }

    /**
     * Set when refresh fails, with coreMessage of the exception.
     */
    private val balanceErrorState = mutableStateOf<String?>(null)

    var balanceError: String?
        get() = balanceErrorState.value
        set(value) {
            balanceErrorState.value = value
        }

    private val tokensState = mutableStateOf<List<SolanaRpc.TokenRow>>(emptyList())

    /**
     * reviewPay looks up held mints here. showTxApproval takes each row's account and decimals for
     * the simulation.
     */
    var tokens: List<SolanaRpc.TokenRow>
        get() = tokensState.value
        set(value) {
            tokensState.value = value
        }

    private val activityState = mutableStateOf<List<SolanaRpc.ActivityRow>>(emptyList())

    var activity: List<SolanaRpc.ActivityRow>
        get() = activityState.value
        set(value) {
            activityState.value = value
        }

    private val refreshingState = mutableStateOf<Boolean>(false)

    /**
     * True only while refreshWallet is running inside refresh.
     */
    var refreshing: Boolean
        get() = refreshingState.value
        set(value) {
            refreshingState.value = value
        }

    /** Phrase waiting for mnemonic confirmation before it is kept. */
    private val draftPhraseState = mutableStateOf<String?>(null)

    /**
     * The plaintext recovery phrase between creation or import and the password step. It is
     * cleared once the vault is written, after a verify check, or when backing out.
     */
    var draftPhrase: String?
        get() = draftPhraseState.value
        set(value) {
            draftPhraseState.value = value
        }

    /** The word positions the confirmation challenges. */
    private val confirmSlotsState = mutableStateOf<List<Int>>(listOf(0, 0, 0))

    /**
     * Holds positions into the phrase, not words. confirmWords compares typed[i] with the word at
     * confirmSlots[i]. For a 12-word phrase, a value such as [2, 7, 10] comes out sorted, so the
     * prompts follow the phrase order. The default of three zeros stands until a phrase is
     * drafted.
     */
    var confirmSlots: List<Int>
        get() = confirmSlotsState.value
        set(value) {
            confirmSlotsState.value = value
        }

    private val checklistState = mutableStateOf<Set<String>>(emptySet())

    /**
     * acceptBackup needs at least four distinct items ticked here.
     */
    var checklist: Set<String>
        get() = checklistState.value
        set(value) {
            checklistState.value = value
        }

    private val sessionLockedState = mutableStateOf<Boolean>(false)

    /**
     * True whenever a vault exists but no session is open. lockSession sets it, and each
     * successful unlock, creation, password change or restore clears it.
     */
    var sessionLocked: Boolean
        get() = sessionLockedState.value
        set(value) {
            sessionLockedState.value = value
        }

    /** A request awaiting the user's decision. */
    private val approvalState = mutableStateOf<Approval?>(null)

    /**
     * Only one sheet at a time: askWebSign refuses a new request while this is non-null.
     * secureScreen also treats a non-null sheet as secret.
     */
    var approval: Approval?
        get() = approvalState.value
        set(value) {
            approvalState.value = value
        }

    /** The origin behind the pending connect prompt. */
    private val connectOriginState = mutableStateOf<String?>(null)

    /**
     * Paired with connectRequest; approveConnect stores this origin as a connected site.
     */
    var connectOrigin: String?
        get() = connectOriginState.value
        set(value) {
            connectOriginState.value = value
        }

    private val connectRequestState = mutableStateOf<String?>(null)

    /**
     * The id the connect answer goes to. The id "mwa" is answered through MwaHub, and any other id
     * through webResponder. A non-null value is what dropPending answers on lock.
     */
    var connectRequest: String?
        get() = connectRequestState.value
        set(value) {
            connectRequestState.value = value
        }

    private val connectNameState = mutableStateOf<String?>(null)

    var connectName: String?
        get() = connectNameState.value
        set(value) {
            connectNameState.value = value
        }

    private val connectIconState = mutableStateOf<String?>(null)

    var connectIcon: String?
        get() = connectIconState.value
        set(value) {
            connectIconState.value = value
        }

    private val connectUnverifiedState = mutableStateOf<Boolean>(false)

    /**
     * Copied from the request so the connect prompt can mark the site as unverified.
     */
    var connectUnverified: Boolean
        get() = connectUnverifiedState.value
        set(value) {
            connectUnverifiedState.value = value
        }

    private val webStartUrlState = mutableStateOf<String?>(null)

    /**
     * The page the web screen loads. resumeSite checks and rewrites it through HomeLinks before
     * each show.
     */
    var webStartUrl: String?
        get() = webStartUrlState.value
        set(value) {
            webStartUrlState.value = value
        }

    private val webGenerationState = mutableStateOf<Int>(0)

    /**
     * Incremented whenever the start page is applied again, so observers see a change even when
     * the URL string is the same.
     */
    var webGeneration: Int
        get() = webGenerationState.value
        set(value) {
            webGenerationState.value = value
        }

    private val autoConnectOnState = mutableStateOf<Boolean>(false)

    /**
     * Mirrors settings.autoConnectVibe and is passed to VibeBridge.maySign for every sign request.
     */
    var autoConnectOn: Boolean
        get() = autoConnectOnState.value
        set(value) {
            autoConnectOnState.value = value
        }

    private val signInAutoState = mutableStateOf<Boolean>(false)

    /**
     * Lets askWebMessage sign the home site's sign-in message without a sheet when the other
     * checks pass.
     */
    var signInAuto: Boolean
        get() = signInAutoState.value
        set(value) {
            signInAutoState.value = value
        }

    private val scoreWarningState = mutableStateOf<String?>(null)

    /**
     * Set by flagToken and noteSwapMint, and cleared by rejectApproval.
     */
    var scoreWarning: String?
        get() = scoreWarningState.value
        set(value) {
            scoreWarningState.value = value
        }

    private val coachOpenState = mutableStateOf<Boolean>(false)

    var coachOpen: Boolean
        get() = coachOpenState.value
        set(value) {
            coachOpenState.value = value
        }

    private val coachStepState = mutableStateOf<Int>(0)

    /**
     * Runs 0 to 3; dismissCoach closes the tour on the tap after step 3.
     */
    var coachStep: Int
        get() = coachStepState.value
        set(value) {
            coachStepState.value = value
        }

    /** Sign with the fingerprint instead of typing the password each time. */
    private val biometricSignState = mutableStateOf<Boolean>(false)

    /**
     * Mirrors settings.biometricSign; chooseBiometricSign writes both.
     */
    var biometricSign: Boolean
        get() = biometricSignState.value
        set(value) {
            biometricSignState.value = value
        }

    private val autoLockChoiceState = mutableStateOf<Long>(AutoLock.DEFAULT)

    /**
     * Starts at AutoLock.DEFAULT and is replaced by the stored value in init.
     */
    var autoLockChoice: Long
        get() = autoLockChoiceState.value
        set(value) {
            autoLockChoiceState.value = value
        }

    private val xRetryUrlState = mutableStateOf<String?>(null)

    var xRetryUrl: String?
        get() = xRetryUrlState.value
        set(value) {
            xRetryUrlState.value = value
        }

    private val webAtTopState = mutableStateOf<Boolean>(true)

    var webAtTop: Boolean
        get() = webAtTopState.value
        set(value) {
            webAtTopState.value = value
        }

    private val payAmountState = mutableStateOf<String>("")

    /**
     * The payAmount, payToken and payMemo fields are prefilled by a Pay route and then edited on
     * the Pay screen.
     */
    var payAmount: String
        get() = payAmountState.value
        set(value) {
            payAmountState.value = value
        }

    private val payTokenState = mutableStateOf<String>("")

    var payToken: String
        get() = payTokenState.value
        set(value) {
            payTokenState.value = value
        }

    private val payMemoState = mutableStateOf<String>("")

    var payMemo: String
        get() = payMemoState.value
        set(value) {
            payMemoState.value = value
        }

    private val pendingPayState = mutableStateOf<PayLinks.Request?>(null)

    /**
     * The parsed pay link that reviewPay turns into a prefilled send sheet.
     */
    var pendingPay: PayLinks.Request?
        get() = pendingPayState.value
        set(value) {
            pendingPayState.value = value
        }

    /** What the DCA form is pointing at. */
    private val dcaMintState = mutableStateOf<String>("")

    /**
     * Set together with dcaSymbol by openDca before the DCA screen opens.
     */
    var dcaMint: String
        get() = dcaMintState.value
        set(value) {
            dcaMintState.value = value
        }

    private val dcaSymbolState = mutableStateOf<String>("")

    var dcaSymbol: String
        get() = dcaSymbolState.value
        set(value) {
            dcaSymbolState.value = value
        }

    private val offlineState = mutableStateOf<Boolean>(false)

    var offline: Boolean
        get() = offlineState.value
        set(value) {
            offlineState.value = value
        }

    private val focusedCallState = mutableStateOf<String>("")

    var focusedCall: String
        get() = focusedCallState.value
        set(value) {
            focusedCallState.value = value
        }

    private val webLoadingState = mutableStateOf<Boolean>(false)

    var webLoading: Boolean
        get() = webLoadingState.value
        set(value) {
            webLoadingState.value = value
        }

    private val webErrorState = mutableStateOf<String?>(null)

    var webError: String?
        get() = webErrorState.value
        set(value) {
            webErrorState.value = value
        }

    private val webCanGoBackState = mutableStateOf<Boolean>(false)

    var webCanGoBack: Boolean
        get() = webCanGoBackState.value
        set(value) {
            webCanGoBackState.value = value
        }

    private val pendingRouteState = mutableStateOf<AppRoutes.Route?>(null)

    /**
     * A route that arrived while the vault was locked. It is applied once by consumePendingRoute
     * after an unlock.
     */
    var pendingRoute: AppRoutes.Route?
        get() = pendingRouteState.value
        set(value) {
            pendingRouteState.value = value
        }

    /** What the password prompt is unlocking. */
    private val passwordPurposeState = mutableStateOf<PasswordPurpose>(PasswordPurpose.Unlock)

    /**
     * Decides which branch submitUnlock takes: Reveal decrypts only the phrase, and the other
     * purposes (other than Change) open a session.
     */
    var passwordPurpose: PasswordPurpose
        get() = passwordPurposeState.value
        set(value) {
            passwordPurposeState.value = value
        }

    private val sendOpenState = mutableStateOf<Boolean>(false)

    /**
     * lockSession closes the send sheet, so it cannot stay open over a locked wallet.
     */
    var sendOpen: Boolean
        get() = sendOpenState.value
        set(value) {
            sendOpenState.value = value
        }

    private val reclaimNoteState = mutableStateOf<String?>(null)

    var reclaimNote: String?
        get() = reclaimNoteState.value
        set(value) {
            reclaimNoteState.value = value
        }

    private val reclaimRowsState = mutableStateOf<List<SolanaRpc.TokenRow>>(emptyList())

    var reclaimRows: List<SolanaRpc.TokenRow>
        get() = reclaimRowsState.value
        set(value) {
            reclaimRowsState.value = value
        }

    private val revealedPhraseState = mutableStateOf<String?>(null)

    /**
     * The decrypted phrase while the reveal screen shows it. lock and clearReveal set it back to
     * null, and secureScreen treats a non-null value as secret.
     */
    var revealedPhrase: String?
        get() = revealedPhraseState.value
        set(value) {
            revealedPhraseState.value = value
        }

    private val webTargetState = mutableStateOf<WebTarget>(WebTarget.Wallet)

    var webTarget: WebTarget
        get() = webTargetState.value
        set(value) {
            webTargetState.value = value
        }

    private val selectedMintState = mutableStateOf<String>("")

    var selectedMint: String
        get() = selectedMintState.value
        set(value) {
            selectedMintState.value = value
        }

    private val tokenFromState = mutableStateOf<Screen>(Screen.Web)

    /**
     * Where back() returns from the token screen; openToken sets it.
     */
    var tokenFrom: Screen
        get() = tokenFromState.value
        set(value) {
            tokenFromState.value = value
        }

    private val swapOutputMintState = mutableStateOf<String>("")

    var swapOutputMint: String
        get() = swapOutputMintState.value
        set(value) {
            swapOutputMintState.value = value
        }

    private val swapOutputSymbolState = mutableStateOf<String>("")

    var swapOutputSymbol: String
        get() = swapOutputSymbolState.value
        set(value) {
            swapOutputSymbolState.value = value
        }

    private val pendingBuyAmountState = mutableStateOf<String>("0.05")

    /**
     * Starts at "0.05" and is replaced by openBuy with the stored default buy.
     */
    var pendingBuyAmount: String
        get() = pendingBuyAmountState.value
        set(value) {
            pendingBuyAmountState.value = value
        }

    private val buyScoreLineState = mutableStateOf<String?>(null)

    var buyScoreLine: String?
        get() = buyScoreLineState.value
        set(value) {
            buyScoreLineState.value = value
        }

    private val buyTicketState = mutableStateOf<Int>(0)

    /**
     * Incremented by each openBuy, so a rating that arrives late is shown only if no newer buy has
     * opened.
     */
    var buyTicket: Int
        get() = buyTicketState.value
        set(value) {
            buyTicketState.value = value
        }

    private val tradeSideState = mutableStateOf<String>("buy")

    /**
     * Holds "buy" or "sell", set by openBuy and openSell.
     */
    var tradeSide: String
        get() = tradeSideState.value
        set(value) {
            tradeSideState.value = value
        }

    private val explorerQueryState = mutableStateOf<String>("")

    var explorerQuery: String
        get() = explorerQueryState.value
        set(value) {
            explorerQueryState.value = value
        }

    private val menuOpenState = mutableStateOf<Boolean>(false)

    var menuOpen: Boolean
        get() = menuOpenState.value
        set(value) {
            menuOpenState.value = value
        }

    private val searchOpenState = mutableStateOf<Boolean>(false)

    var searchOpen: Boolean
        get() = searchOpenState.value
        set(value) {
            searchOpenState.value = value
        }

    private val articleTitleState = mutableStateOf<String>("")

    var articleTitle: String
        get() = articleTitleState.value
        set(value) {
            articleTitleState.value = value
        }

    private val articleBodyState = mutableStateOf<String>("")

    var articleBody: String
        get() = articleBodyState.value
        set(value) {
            articleBodyState.value = value
        }

    private val articleMintState = mutableStateOf<String>("")

    var articleMint: String
        get() = articleMintState.value
        set(value) {
            articleMintState.value = value
        }

    private val balanceLamportsState = mutableStateOf<Long>(0L)

    var balanceLamports: Long
        get() = balanceLamportsState.value
        set(value) {
            balanceLamportsState.value = value
        }

    private val hideBalanceState = mutableStateOf<Boolean>(false)

    var hideBalance: Boolean
        get() = hideBalanceState.value
        set(value) {
            hideBalanceState.value = value
        }

    /**
     * Read from ThemeStore once, when the model is built.
     */
    private val lookState = mutableStateOf<VibeLook>(ThemeStore(application).read())

    var look: VibeLook
        get() = lookState.value
        set(value) {
            lookState.value = value
        }

    private val followSystemState = mutableStateOf<Boolean>(true)

    /**
     * When false, applySystem returns without touching look.
     */
    var followSystem: Boolean
        get() = followSystemState.value
        set(value) {
            followSystemState.value = value
        }

    /**
     * Backed by a delegated Compose state, unlike the explicit pairs around it; refreshAlerts and
     * applyRemote replace the list.
     */
    var alerts: List<WatchAlert> by mutableStateOf(emptyList())

    private val fingerprintOfferState = mutableStateOf<String?>(null)
    /**
     * Holds the just-entered password while fingerprint enrolment is offered, and null otherwise.
     */
    var fingerprintOffer: String?
        get() = fingerprintOfferState.value
        set(value) { fingerprintOfferState.value = value }

    private val pendingRecipientState = mutableStateOf<String>("")
    /**
     * pendingRecipient, pendingSendAmount and pendingSendMint are overwritten together by
     * presentSend, with "" for each field not prefilled.
     */
    var pendingRecipient: String
        get() = pendingRecipientState.value
        set(value) { pendingRecipientState.value = value }

    private val pendingSendAmountState = mutableStateOf<String>("")
    var pendingSendAmount: String
        get() = pendingSendAmountState.value
        set(value) { pendingSendAmountState.value = value }

    private val pendingSendMintState = mutableStateOf<String>("")
    var pendingSendMint: String
        get() = pendingSendMintState.value
        set(value) { pendingSendMintState.value = value }

    private val galleryState = mutableStateOf<List<GalleryPack>>(emptyList())
    var gallery: List<GalleryPack>
        get() = galleryState.value
        set(value) { galleryState.value = value }

    private val themeOfflineState = mutableStateOf<Boolean>(false)
    var themeOffline: Boolean
        get() = themeOfflineState.value
        set(value) { themeOfflineState.value = value }

    private val themeLoadingState = mutableStateOf<Boolean>(false)
    var themeLoading: Boolean
        get() = themeLoadingState.value
        set(value) { themeLoadingState.value = value }

    private val themeBusyState = mutableStateOf<Boolean>(false)
    /**
     * Raised before a zip or pack install starts.
     */
    var themeBusy: Boolean
        get() = themeBusyState.value
        set(value) { themeBusyState.value = value }

    private val themeNoteState = mutableStateOf<String?>(null)
    var themeNote: String?
        get() = themeNoteState.value
        set(value) { themeNoteState.value = value }

    private val themePushState = mutableStateOf<String?>(null)
    /**
     * A colour script from ThemeSync for the web page, set when a theme is picked.
     */
    var themePush: String?
        get() = themePushState.value
        set(value) { themePushState.value = value }

    private val accountPushState = mutableStateOf<String?>(null)
    /**
     * A script from AccountEvents built for the new address after a wallet switch or import.
     */
    var accountPush: String?
        get() = accountPushState.value
        set(value) { accountPushState.value = value }

    private val siteRowsState = mutableStateOf<List<SiteSession>>(emptyList())
    var siteRows: List<SiteSession>
        get() = siteRowsState.value
        set(value) { siteRowsState.value = value }

    private val contactRowsState = mutableStateOf<List<Contact>>(emptyList())
    var contactRows: List<Contact>
        get() = contactRowsState.value
        set(value) { contactRowsState.value = value }

    private val txRowsState = mutableStateOf<List<TxEntry>>(emptyList())
    var txRows: List<TxEntry>
        get() = txRowsState.value
        set(value) { txRowsState.value = value }

    private val pnlRowsState = mutableStateOf<List<PnlRow>>(emptyList())
    var pnlRows: List<PnlRow>
        get() = pnlRowsState.value
        set(value) { pnlRowsState.value = value }

    private val pnlDailyState = mutableStateOf<Double?>(null)
    var pnlDaily: Double?
        get() = pnlDailyState.value
        set(value) { pnlDailyState.value = value }

    private val linkedWalletCountState = mutableStateOf<Int>(0)
    var linkedWalletCount: Int
        get() = linkedWalletCountState.value
        set(value) { linkedWalletCountState.value = value }

    private val checkQueryState = mutableStateOf<String>("")
    /**
     * lookupToken trims this and ignores it when blank.
     */
    var checkQuery: String
        get() = checkQueryState.value
        set(value) { checkQueryState.value = value }

    private val checkTitleState = mutableStateOf<String>("")
    var checkTitle: String
        get() = checkTitleState.value
        set(value) { checkTitleState.value = value }

    private val checkBodyState = mutableStateOf<String>("")
    var checkBody: String
        get() = checkBodyState.value
        set(value) { checkBodyState.value = value }

    private val checkScoreState = mutableStateOf<String>("")
    var checkScore: String
        get() = checkScoreState.value
        set(value) { checkScoreState.value = value }

    private val checkWarnState = mutableStateOf<String>("")
    var checkWarn: String
        get() = checkWarnState.value
        set(value) { checkWarnState.value = value }

    private val checkMintState = mutableStateOf<String>("")
    var checkMint: String
        get() = checkMintState.value
        set(value) { checkMintState.value = value }

    private val wordListState = mutableStateOf<List<String>>(emptyList())
    /**
     * Filled once by loadWordList; a non-empty list stops further loads.
     */
    var wordList: List<String>
        get() = wordListState.value
        set(value) { wordListState.value = value }

    private val restoreAddressState = mutableStateOf<String>("")
    /**
     * restoreAddress, restoreSol, restoreNote, restoreDone and restoreBackup all reset together in
     * clearRestorePreview.
     */
    var restoreAddress: String
        get() = restoreAddressState.value
        set(value) { restoreAddressState.value = value }

    private val restoreSolState = mutableStateOf<Long?>(null)
    var restoreSol: Long?
        get() = restoreSolState.value
        set(value) { restoreSolState.value = value }

    private val restoreNoteState = mutableStateOf<String?>(null)
    var restoreNote: String?
        get() = restoreNoteState.value
        set(value) { restoreNoteState.value = value }

    private val restoreDoneState = mutableStateOf<Boolean>(false)
    var restoreDone: Boolean
        get() = restoreDoneState.value
        set(value) { restoreDoneState.value = value }

    private val restoreBackupState = mutableStateOf<String>("")
    var restoreBackup: String
        get() = restoreBackupState.value
        set(value) { restoreBackupState.value = value }

    private val themesReturnState = mutableStateOf<Screen>(Screen.Web)
    /**
     * Where back() returns from Themes; openThemes records it.
     */
    var themesReturn: Screen
        get() = themesReturnState.value
        set(value) { themesReturnState.value = value }

    private val helpReturnState = mutableStateOf<Screen>(Screen.Web)
    /**
     * Where back() returns from Help. openHelp never stores Help itself here.
     */
    var helpReturn: Screen
        get() = helpReturnState.value
        set(value) { helpReturnState.value = value }

    private val tipsSeenState = mutableStateOf<Set<String>>(emptySet())
    /**
     * Mirrored to settings.tipsSeen each time it changes.
     */
    var tipsSeen: Set<String>
        get() = tipsSeenState.value
        set(value) { tipsSeenState.value = value }

    private val dustUsdState = mutableStateOf<Int>(0)
    var dustUsd: Int
        get() = dustUsdState.value
        set(value) { dustUsdState.value = value }

    private val showPnlState = mutableStateOf<Boolean>(true)
    var showPnl: Boolean
        get() = showPnlState.value
        set(value) { showPnlState.value = value }

    private val dustOffState = mutableStateOf<Boolean>(false)
    var dustOff: Boolean
        get() = dustOffState.value
        set(value) { dustOffState.value = value }

    private val showUnverifiedState = mutableStateOf<Boolean>(false)
    var showUnverified: Boolean
        get() = showUnverifiedState.value
        set(value) { showUnverifiedState.value = value }

    private val moodDismissedState = mutableStateOf<Boolean>(false)
    var moodDismissed: Boolean
        get() = moodDismissedState.value
        set(value) { moodDismissedState.value = value }

    private val watchlistState = mutableStateOf<Set<String>>(emptySet())
    /**
     * Replaced by the merged watchlist in applyAccountPull.
     */
    var watchlist: Set<String>
        get() = watchlistState.value
        set(value) { watchlistState.value = value }

    private val hiddenMintsState = mutableStateOf<Set<String>>(emptySet())
    var hiddenMints: Set<String>
        get() = hiddenMintsState.value
        set(value) { hiddenMintsState.value = value }

    private val reportedMintsState = mutableStateOf<Set<String>>(emptySet())
    var reportedMints: Set<String>
        get() = reportedMintsState.value
        set(value) { reportedMintsState.value = value }

    /**
     * Recomputed from contactRows on every read, so it follows saves and deletes immediately.
     */
    val addressBook: List<Pair<String, String>>
        // The contacts saved through ContactBook (Contacts screen, send sheet), as name and address.
        get() = contactRows.map { it.name to it.address }

    private val recentSearchesState = mutableStateOf<List<String>>(emptyList())
    var recentSearches: List<String>
        get() = recentSearchesState.value
        set(value) { recentSearchesState.value = value }

    private val fingerprintPasswordState = mutableStateOf<String?>(null)
    /**
     * Cleared after a new vault is created.
     */
    var fingerprintPassword: String?
        get() = fingerprintPasswordState.value
        set(value) { fingerprintPasswordState.value = value }

    private val backupNudgeState = mutableStateOf<Boolean>(false)
    var backupNudge: Boolean
        get() = backupNudgeState.value
        set(value) { backupNudgeState.value = value }

    private val backupVerifyState = mutableStateOf<Boolean>(false)
    /**
     * Diverts two flows. After a password unlock, submitUnlock asks for three words instead of
     * resuming. After those words match, confirmWords returns to the web page instead of creating
     * a password. Backing out of the password screen clears it.
     */
    var backupVerify: Boolean
        get() = backupVerifyState.value
        set(value) { backupVerifyState.value = value }

    private val txTrackState = mutableStateOf<Polish.TxTrack?>(null)
    /**
     * The banner for the last submitted transaction, set by watchSignature and cleared by
     * dismissTxTrack.
     */
    var txTrack: Polish.TxTrack?
        get() = txTrackState.value
        set(value) { txTrackState.value = value }

    private val updateOfferState = mutableStateOf<String?>(null)
    var updateOffer: String?
        get() = updateOfferState.value
        set(value) { updateOfferState.value = value }

    private val changelogOpenState = mutableStateOf<Boolean>(false)
    var changelogOpen: Boolean
        get() = changelogOpenState.value
        set(value) { changelogOpenState.value = value }

    private val updateOpenState = mutableStateOf<Boolean>(false)
    var updateOpen: Boolean
        get() = updateOpenState.value
        set(value) { updateOpenState.value = value }

    private val pendingUpdateState = mutableStateOf<Boolean>(false)
    /**
     * A release push seen before unlock. flushPush opens the update prompt once the lock screens
     * are passed.
     */
    var pendingUpdate: Boolean
        get() = pendingUpdateState.value
        set(value) { pendingUpdateState.value = value }

    private val askPushState = mutableStateOf<Boolean>(true)
    /**
     * finishTour raises it at most once, guarded by pushAsked, and onPushPermission lowers it.
     */
    var askPush: Boolean
        get() = askPushState.value
        set(value) { askPushState.value = value }

    private val connectedSitesState = mutableStateOf<Set<String>>(emptySet())
    var connectedSites: Set<String>
        get() = connectedSitesState.value
        set(value) { connectedSitesState.value = value }

    private val suppressAutoLockState = mutableStateOf<Boolean>(false)
    /**
     * Lets one trip to the background skip auto-lock; onForeground clears it again.
     */
    var suppressAutoLock: Boolean
        get() = suppressAutoLockState.value
        set(value) { suppressAutoLockState.value = value }

    /**
     * Besides the listed screens, it is also true on any screen while an approval sheet or a
     * revealed phrase is up.
     */
    val secureScreen: Boolean
        // Only the screens that actually carry a secret.
        get() = screen in setOf(
            Screen.Backup, Screen.Confirm, Screen.Password, Screen.Reveal, Screen.Lock,
        ) || approval != null || revealedPhrase != null

    // --- auto-lock ------------------------------------------------------

    private val lastInteractionState = mutableStateOf<Long>(0L)
    /**
     * Wall-clock milliseconds of the last touch. It starts at 0, and AutoLock measures idle time
     * from it.
     */
    var lastInteraction: Long
        get() = lastInteractionState.value
        set(value) { lastInteractionState.value = value }

    private val rateHintState = mutableStateOf<String>("")
    /**
     * The rate-limit or failure text for the password prompt. noteSuccess empties it.
     */
    var rateHint: String
        get() = rateHintState.value
        set(value) { rateHintState.value = value }

    /**
     * Called as (requestId, ok, payload) to answer a web page. While it is null, answers are
     * dropped, and beginExternalSign installs a version that sets it back to null after one reply.
     */
    var webResponder: ((String, Boolean, String) -> Unit)? = null

    // Boot, after every field above: mirror the stored choices, read the stored vault, then leave
    // Loading for the Tour (first run), Welcome (no vault) or Lock (vault present).
    init {
        // Stored choices are copied into Compose state first, so the first frame shows them.
        autoConnectOn = settings.autoConnectVibe; signInAuto = settings.signInAutoVibe; biometricSign = settings.biometricSign
        autoLockChoice = settings.autoLockMs; hideBalance = settings.hideBalance; tipsSeen = settings.tipsSeen
        contactRows = ContactBook(app).all()
        ThemeStore(app).let { followSystem = it.followSystem(); dustUsd = it.dustUsd(); showPnl = it.showPnl() }
        // Any exception while reading or parsing the vault lands on the Fatal screen with its
        // message, instead of crashing the model.
        try {
            // No wrapped file gives a null vaultJson, which every later step treats as having no
            // wallet.
            vaultJson = keystore.readWrapped()?.let { unwrapKeystore(it) }
            // Fills accounts and address from the vault without needing the password.
            loadPublic()
            // A stored vault stays locked until a password opens a session.
            sessionLocked = vaultJson != null
            // A stored vault opens on Lock. Without one, the tour shows once, and after it
            // Welcome.
            screen = if (vaultJson != null) Screen.Lock else if (settings.tourSeen) Screen.Welcome else Screen.Tour
        } catch (e: Exception) {
            message = coreMessage(e); screen = Screen.Fatal
        }
        // Runs on both paths, so the Fatal screen is not left busy.
        busy = false
    }

    /**
     * Resets the idle clock that checkTimeout and onBackground measure against.
     */
    fun touch() { lastInteraction = System.currentTimeMillis() }

    /**
     * Checks run in this order: a suppressed trip, no vault, then the lock policy. dropPending
     * runs before the lock, so waiting pages and apps get the background reason.
     */
    fun onBackground() {
        if (suppressAutoLock) return
        if (vaultJson == null) return
        if (!AutoLock.locksOnBackground(settings.autoLockMs, lastInteraction, System.currentTimeMillis())) return
        dropPending("The app moved to the background.")
        lockKeepingPage()
        SecureLog.log("lock", "background")
    }

    /**
     * Clears the suppression so that only one background trip is skipped, then checks for an idle
     * timeout that ran out while away.
     */
    fun onForeground() {
        suppressAutoLock = false
        checkTimeout()
    }

    /**
     * Nothing to do if already locked or without a vault. Otherwise it locks once the chosen
     * timeout has passed since lastInteraction.
     */
    fun checkTimeout() {
        if (sessionLocked || vaultJson == null) return
        if (!AutoLock.idleExceeded(settings.autoLockMs, lastInteraction, System.currentTimeMillis())) return
        dropPending("The wallet locked after a timeout.")
        lockKeepingPage()
        SecureLog.log("lock", "timeout")
    }

    // Locks the session and switches to the lock screen, unless the current
    // screen (welcome, fatal error, loading) shows no wallet data.
    private fun lockKeepingPage() {
        // Closes the session first, so the lock screen never appears over a live session.
        lockSession()
        if (screen != Screen.Welcome && screen != Screen.Fatal && screen != Screen.Loading) {
            screen = Screen.Lock
        }
    }

    // ---- fingerprint unlock -------------------------------------------

    fun canUseBiometricUnlock(): Boolean {
        // Fails closed: needs an enrolled key, fewer than five failures, and a
        // password unlock recorded during this boot.
        if (!biometricSecret.enrolled()) return false
        // Five failures stop fingerprint unlock until notePasswordUnlock resets the count.
        if (settings.bioFails >= 5) return false
        // elapsedRealtime restarts at each boot, so a password unlock from before a reboot does
        // not count.
        return AutoLock.biometricThisBoot(settings.bioElapsed, SystemClock.elapsedRealtime())
    }

    // Counts a failed fingerprint attempt and tells the user how many are left.
    fun noteBiometricFailure() {
        // Worked example: with two failures stored, next is 3 and the banner reads "2 left"; at 5
        // it reads "paused". The count is saved before the message is built.
        val next = settings.bioFails + 1
        settings.bioFails = next
        message = (
            if (next >= 5) "Fingerprint paused. Use your password."
            else "Fingerprint didn't match. ${5 - next} left, then the password."
        )
    }

    // A password unlock resets the failure count and records when it happened.
    fun notePasswordUnlock() {
        // A password unlock resets the failure count and stamps this boot, re-enabling fingerprint
        // unlock under canUseBiometricUnlock.
        settings.bioFails = 0
        settings.bioElapsed = SystemClock.elapsedRealtime()
    }

    // Marks the tour as seen, asks for push permission once if push is on,
    // then leaves the tour.
    fun finishTour() {
        // Marked seen first, so a crash afterwards still skips the tour next time. Push permission
        // is asked only once, and only when push is on.
        settings.tourSeen = true
        if (settings.pushEnabled && !settings.pushAsked) {
            settings.pushAsked = true
            askPush = true
        }
        // Without a wallet, the first screen is Welcome.
        if (vaultJson == null) screen = Screen.Welcome else openHome()
    }

    /**
     * Both grant and denial record that the question was asked. The stored switch and PushSync
     * follow the answer.
     */
    fun onPushPermission(granted: Boolean) {
        settings.pushAsked = true
        askPush = false
        settings.pushEnabled = granted
        PushSync.setEnabled(getApplication<Application>(), granted)
    }

    // A push message opened the app. News and alerts open their page; a release
    // is remembered and shown by flushPush once the wallet is unlocked.
    fun openFromPush(kind: String, url: String?) {
        // Kinds other than news, alert and release are ignored. A news or alert push without an
        // openable page does nothing.
        when (kind) {
            "news", "alert" -> {
                val page = PushMessage.page(url) ?: return
                openRoute(AppRoutes.parse(page))
            }
            "release" -> {
                pendingUpdate = true
                flushPush()
            }
        }
    }

    // Opens a pending update prompt once the user is past the lock screen.
    fun flushPush() {
        // Leaves the flag set while locked, so a later call after unlock still opens the prompt.
        if (!pendingUpdate) return
        if (sessionLocked || screen == Screen.Lock || screen == Screen.Password) return
        pendingUpdate = false
        updateOpen = true
    }

    fun replayTour() {
        screen = Screen.Tour
    }

    /**
     * The phrase is generated on IO. On failure, the message is set and the screen stays put.
     */
    fun startCreate(words: Int) {
        viewModelScope.launch {
            busy = true; message = null
            try {
                val phrase = withContext(Dispatchers.IO) { generatePhrase(words) }
                draftPhrase = phrase
                // Picks three distinct word positions at random, then sorts them. For 24 words
                // they fall in 0..23.
                confirmSlots = phrase.split(" ").indices.shuffled().take(3).sorted()
                checklist = emptySet()
                screen = Screen.Backup
            } catch (e: Exception) {
                message = coreMessage(e)
            } finally { busy = false }
        }
    }

    /**
     * Builds a new set instead of mutating, so the Compose state sees the change.
     */
    fun toggleCheck(item: String) {
        checklist = if (item in checklist) checklist - item else checklist + item
    }

    fun acceptBackup() {
        // Four is the number of checklist items that must be ticked.
        if (checklist.size < 4) { message = "Confirm every item on the backup checklist."; return }
        message = null; screen = Screen.Confirm
    }

    /** Retype the three asked words; on success records the backup. */
    fun confirmWords(typed: List<String>): Boolean {
        // Without a draft phrase the word list is empty, every comparison fails, and the check
        // reports a mismatch. Each word is trimmed and compared without regard to case.
        val words = draftPhrase?.split(" ") ?: emptyList()
        val ok = confirmSlots.indices.all { i ->
            typed.getOrNull(i)?.trim()?.equals(words.getOrNull(confirmSlots[i]), ignoreCase = true) == true
        }
        if (!ok) {
            message = "Those words don't match. Check the backup and try again."
            return false
        }
        // A match counts as a confirmed backup and silences the nudge for good.
        settings.backupConfirmed = true
        settings.backupSkipped = false
        settings.backupNudgeDismissed = true
        backupNudge = false
        message = null

        // A verification check ends here instead of continuing to password creation.
        if (backupVerify) {
            draftPhrase = null
            backupVerify = false
            message = "Backup checked. Those three words matched."
            screen = Screen.Web
            return true
        }
        passwordPurpose = PasswordPurpose.Create
        screen = Screen.Password
        return true
    }

    /** Validate an imported recovery phrase before asking for a password. */
    fun beginImport(phrase: String) {
        // Runs of spaces, tabs or newlines collapse to single spaces before the check, so a pasted
        // phrase with line breaks validates.
        val cleaned = phrase.trim().replace(Regex("\\s+"), " ")
        if (!validateMnemonic(cleaned)) {
            message = "Enter a valid 12 or 24 word recovery phrase."
            return
        }
        draftPhrase = cleaned
        // An imported phrase counts as backed up.
        settings.backupConfirmed = true
        message = null
        passwordPurpose = PasswordPurpose.Create
        screen = Screen.Password
    }

    /** Encrypt the seed, persist it, and open the session. */
    fun submitNewPassword(
        password: String,
        confirm: String,
        enrollFingerprint: Boolean = false,
    ) {
        // A wrapped vault on disk with none loaded in memory means one exists but is not open
        // here. Creating another would overwrite it, so the call stops.
        if (keystore.exists() && vaultJson == null) {
            message = "This phone already has a vault. A new one was not created."
            return
        }
        // The checks run in order, length first, so the message shown names the first problem
        // only.
        if (password.length < 8) { message = "Password must be at least 8 characters."; return }
        if (password != confirm) { message = "Passwords don't match."; return }
        // A lost draft, for example after backing out, sends the user back to Welcome.
        val phrase = draftPhrase ?: run {
            message = "The recovery phrase is gone. Start again."
            screen = Screen.Welcome
            return
        }
        viewModelScope.launch {
            busy = true; message = "Encrypting the seed."
            try {
                // The encrypted vault is written to the keystore before the session is opened from
                // it, so a failure after this point still leaves the vault stored.
                val json = withContext(Dispatchers.IO) { createVaultJson(phrase, password) }
                persist(json)
                session = withContext(Dispatchers.IO) { unlockNewVault(json, password) }
                sessionLocked = false
                draftPhrase = null
                loadPublic()
                message = null
                fingerprintPassword = null
                // Offer fingerprint enrolment only when none exists yet.
                fingerprintOffer = if (!biometricSecret.enrolled()) password else null
                openHome()
                refresh()
                SecureLog.log("vault", "created account")
            } catch (e: Exception) {
                message = coreMessage(e)
            } finally { busy = false }
        }
    }

    /** Ask for the password for the given purpose, then run [then] after unlocking. */
    fun requestUnlock(purpose: PasswordPurpose, then: () -> Unit = {}) {
        // Replaces any action queued by an earlier request, so only the latest caller runs after
        // unlock.
        passwordPurpose = purpose
        afterUnlock = then
        screen = Screen.Password
    }

    /** True while the password rate limit is still running. */
    fun passwordBlocked(): Boolean =
        settings.rateLimit().remainingMs(System.currentTimeMillis()) > 0

    /** Checks the typed password to unlock, reveal the phrase or start backup verification. */
    fun submitUnlock(password: String) {
        // Ignores a second submit while one is already in flight.
        if (unlocking) return

        val waitMs = settings.rateLimit().remainingMs(System.currentTimeMillis())
        if (waitMs > 0) {
            // Rounds up to whole seconds: 1500 ms shows "2s" and 1000 ms shows "1s".
            rateHint = "Wait ${(waitMs + 999) / 1000}s before trying again."
            return
        }

        val json = vaultJson ?: run {
            message = "The vault on this phone is not open yet."
            return
        }
        // Set before launching, so a second tap on the same frame is already blocked.
        unlocking = true
        viewModelScope.launch {
            busy = true
            try {
                when (passwordPurpose) {
                    PasswordPurpose.Change -> {}
                    // Decrypts the phrase without opening a session, so a reveal leaves the lock
                    // state as it was.
                    PasswordPurpose.Reveal -> {
                        val words = withContext(Dispatchers.IO) { submitUnlockRevealPhrase(json, password) }
                        noteSuccess()
                        revealedPhrase = words
                        screen = Screen.Reveal
                    }
                    else -> {
                        // Runs for every purpose other than Change and Reveal, which includes
                        // Unlock and any backup verification.
                        session = withContext(Dispatchers.IO) { submitUnlockSession(json, password, this@WalletModel) }
                        sessionLocked = false
                        noteSuccess()
                        notePasswordUnlock()
                        // The session is already open here, so verification continues without a
                        // second password.
                        if (backupVerify) {
                            // Backup still to verify: ask for three words of the phrase back.
                            val phrase = withContext(Dispatchers.IO) { submitUnlockVerifyPhrase(json, password) }
                                .trim().replace(Regex("\\s+"), " ")
                            draftPhrase = phrase
                            confirmSlots = phrase.split(" ").indices.shuffled().take(3).sorted()
                            screen = Screen.Confirm
                            SecureLog.log("backup", "verify started")
                        } else {
                            // The queued action is taken and cleared before it runs, so a
                            // requestUnlock made inside it keeps its own action.
                            val next = afterUnlock
                            afterUnlock = null
                            // A route waiting from the web page goes back to the page;
                            // otherwise the site is resumed.
                            if (pendingRoute != null) screen = Screen.Web else resumeSite()
                            // The stored interaction time may be old, and without this
                            // checkTimeout could lock again right after the unlock.
                            touch()
                            next?.invoke()
                            // Runs after the queued action, so a held deep link is applied last.
                            consumePendingRoute()
                            SecureLog.log("lock", "unlocked with password")
                        }
                    }
                }
            } catch (e: Exception) {
                // The text is built from the error and the password length, so it never contains
                // the password itself.
                val line = UnlockErrors.format(coreMessage(e), password.length)
                // A wrong password counts as a failed attempt; other errors are only shown.
                if (UnlockErrors.isDecryptFailure(coreMessage(e))) noteFailure(line) else {
                    rateHint = line
                    message = line
                }
            } finally {
                // Both flags come down even on failure, so the prompt can be used again.
                busy = false
                unlocking = false
            }
        }
    }

    /** Re-encrypt the vault under a new password, save it and reopen the session. */
    fun submitChangePassword(current: String, next: String, confirm: String) {
        // Bad input and a missing vault return before any work; the missing vault returns without
        // a message.
        if (next.length < 8) { message = "New password must be at least 8 characters."; return }
        if (next != confirm) { message = "New passwords don't match."; return }
        val json = vaultJson ?: return
        viewModelScope.launch {
            busy = true
            try {
                // The re-encrypted vault is persisted before the fingerprint secret is cleared and
                // the session reopened under the new password.
                val updated = withContext(Dispatchers.IO) { applyPasswordChange(json, current, next) }
                persist(updated)
                // Fingerprint unlock was tied to the old password, so it is dropped.
                biometricSecret.clear()
                session = withContext(Dispatchers.IO) { unlockChangedVault(updated, next) }
                sessionLocked = false
                message = "Password changed. Set up fingerprint unlock again if you use it."
                screen = Screen.Settings
                SecureLog.log("vault", "password changed")
            } catch (e: Exception) { message = coreMessage(e) } finally { busy = false }
        }
    }

    /**
     * Unlocks with a password recovered through the fingerprint. A failure shows a fixed message
     * and is not counted against the password rate limit.
     */
    fun unlockWithBiometricPassword(password: String) {
        val json = vaultJson ?: return
        viewModelScope.launch {
            busy = true
            try {
                session = withContext(Dispatchers.IO) { unlockWithBiometricSession(json, password, this@WalletModel) }
                sessionLocked = false
                noteSuccess()
                // Same routing as the password unlock: a held route goes to the web screen and is
                // applied by consumePendingRoute below.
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
    fun lock(reason: String = "Wallet locked.") {
        // Order: stop the copy grant, answer waiting requests with the reason, close the session,
        // then hide any revealed phrase.
        CopyRuntime.disarm(getApplication())
        dropPending(reason)
        lockSession()
        revealedPhrase = null
        // Without a vault there is nothing to unlock, so the screen is left as it is.
        if (vaultJson != null) screen = Screen.Lock
    }

    /** Adopt theme from a connected app. */
    fun applySiteTheme(params: JSONObject) {
        // The theme store is read and written on IO, and look is applied on Main. Widget update
        // failures are swallowed.
        viewModelScope.launch(Dispatchers.IO) {
            val store = ThemeStore(getApplication())
            val look = store.apply(params)
            val dust = store.dustUsd()
            val pnl = store.showPnl()
            withContext(Dispatchers.Main) { applySiteTheme(look, dust, pnl) }
            runCatching { VibeWidget().updateAll(getApplication()) }
        }
    }

    /**
     * themeLoading goes up on the main thread; applyGallery receives the loaded items.
     */
    fun refreshGallery() {
        themeLoading = true
        viewModelScope.launch(Dispatchers.IO) {
            val items = ThemeGallery(getApplication()).load()
            withContext(Dispatchers.Main) { applyGallery(this@WalletModel, items) }
        }
    }

    fun importZip(bytes: ByteArray, fileName: String) {
        if (!ThemeSync.pushesBack(ThemeSync.Cause.USER_PICK)) return
        // Zips over 40,000,000 bytes are refused before any decoding.
        if (bytes.size > 40_000_000) { themeNote = "Zip is too big (max 40 MB)."; return }
        val base = fileName.substringAfterLast('/').substringBeforeLast('.')
        // Worked example: "themes/my theme (v2).zip" gives the base "my theme (v2)" and the id
        // "mythemev2", so the theme id is "zip-mythemev2". Ids are cut to 48 characters and fall
        // back to "import" when nothing is left.
        val id = base.filter { c -> c.isLetterOrDigit() || c == '-' || c == '_' }.take(48).ifBlank { "import" }
        // The label comes from the file name stem only.
        val label = base.ifBlank { "Imported theme" }
        themeBusy = true
        themeNote = "Reading zip…"
        viewModelScope.launch(Dispatchers.IO) {
            val themeId = "zip-$id"
            // A failed install becomes null, and the main-thread step still runs with it to end
            // the busy state.
            val summary = runCatching {
                ThemeGallery(getApplication()).installBytes(themeId, label, bytes, look.reducedMotion)
            }.getOrNull()
            withContext(Dispatchers.Main) { WalletModelImportZip(this@WalletModel, summary, label)() }
            runCatching { VibeWidget().updateAll(getApplication()) }
        }
    }

    fun openSites() {
        // Reloads the site sessions from settings each time the screen opens.
        siteRows = settings.sessions()
        screen = Screen.Sites
    }

    /**
     * Both the session rows and the connected-site set are reread from settings, so the screen and
     * the sign checks agree.
     */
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

    /**
     * Persists the new active account, then closes the session. Unlike switchAccount it stays on
     * the current screen, with sessionLocked now true.
     */
    fun switchWallet(id: String) {
        val json = vaultJson ?: return
        viewModelScope.launch {
            busy = true
            try {
                val next = withContext(Dispatchers.IO) { WalletCore.switchAccount(json, id) }
                persist(next)
                // The previous wallet's session must not sign for the new one, as in switchAccount.
                lockSession()
                loadPublic()
                // The new address is announced to the page and its own transaction log is shown.
                accountPush = AccountEvents.script(address)
                txRows = TxLog(getApplication()).all(address)
                message = "Switched wallet."
            } catch (e: Exception) { message = coreMessage(e) } finally { busy = false }
        }
    }

    fun renameActive(name: String) {
        val json = vaultJson ?: return
        // Without an active account there is nothing to rename. This path sets no busy flag.
        val id = accounts.firstOrNull { it.active }?.id ?: return
        viewModelScope.launch {
            try {
                val next = withContext(Dispatchers.IO) { WalletCore.renameAccount(json, id, name) }
                persist(next)
                loadPublic()
            } catch (e: Exception) { message = coreMessage(e) }
        }
    }

    /** Add a wallet from a seed phrase. */
    fun importPhrase(name: String, phrase: String, password: String) {
        // The phrase and password go to core on IO. On success, the new address becomes the
        // copy-trading wallet in settings.
        val json = vaultJson ?: return
        viewModelScope.launch {
            busy = true
            try {
                val next = withContext(Dispatchers.IO) {
                    WalletCore.addHdWalletFromMnemonic(json, phrase, password, name)
                }
                persist(next)
                loadPublic()
                accountPush = AccountEvents.script(address)
                settings.copyWallet = address
                message = "Imported a wallet. Its phrase stays in the vault."
            } catch (e: Exception) { message = coreMessage(e) } finally { busy = false }
        }
    }

    /** Save a contact. */
    fun saveContact(contact: Contact) {
        // The list is reread after each save or delete, so the UI shows what ContactBook stored.
        ContactBook(getApplication()).save(contact)
        contactRows = ContactBook(getApplication()).all()
    }

    fun deleteContact(address: String) {
        ContactBook(getApplication()).remove(address)
        contactRows = ContactBook(getApplication()).all()
    }

    // ---- PnL ----

    fun refreshPnl() {
        // Prices are refreshed and the rows rebuilt on IO, then applyPnl gets the rows, the daily
        // change and the linked list on Main.
        viewModelScope.launch(Dispatchers.IO) {
            val book = PnlBook(getApplication())
            book.refreshPrices()
            val p = PnlBasis.rows(
                book.held(), book.prices(), book.symbols(),
                book.purchases(), book.receipts(), book.manual(),
            )
            // The linked wallets are the non-blank lines stored by applyAccountPull.
            // PortfolioPnl.combined runs only when more than one is listed.
            val linked = settings.linkedWallets.lines().filter { it.isNotBlank() }
            val me = address.ifBlank { "This phone" }
            val books = listOf(PortfolioPnl.Book(me, p))
            val merged = if (linked.size > 1) PortfolioPnl.combined(books) else p
            val total = PortfolioPnl.value(merged)
            // Stamp the total once per day; the change is measured against the last stamp.
            val today = System.currentTimeMillis() / 86_400_000L
            val change = when {
                settings.pnlDay == 0L -> {
                    settings.pnlDay = today
                    settings.pnlSnapshot = total
                    null
                }
                settings.pnlDay != today -> {
                    val c = PortfolioPnl.dailyChange(settings.pnlSnapshot, total)
                    settings.pnlDay = today
                    settings.pnlSnapshot = total
                    c
                }
                else -> PortfolioPnl.dailyChange(settings.pnlSnapshot, total)
            }
            withContext(Dispatchers.Main) { applyPnl(this@WalletModel, merged, change, linked) }
        }
    }

    /**
     * Saves the cost, then recomputes so the new cost shows.
     */
    fun setManualCost(mint: String, cost: Double) {
        PnlBook(getApplication()).setManual(mint, cost)
        refreshPnl()
    }

    // ---- token check ----

    fun lookupToken() {
        // A blank query is ignored. The lookup runs on IO with the trimmed text.
        val q = checkQuery.trim()
        if (q.isBlank()) return
        viewModelScope.launch(Dispatchers.IO) { lookupToken(this@WalletModel, q) }
    }

    /**
     * Records where back() should return before switching.
     */
    fun openThemes(from: Screen = screen) {
        themesReturn = from
        screen = Screen.Themes
    }

    /**
     * The gate comes first. Colours come from the built-in look, while image paths and the user's
     * own preferences carry over from the current look.
     */
    fun pickBuiltin(id: String) {
        if (!ThemeSync.pushesBack(ThemeSync.Cause.USER_PICK)) return
        val preserved = look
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
        // Turning off follow-system here stops a later applySystem from replacing the picked look.
        store.setFollowSystem(false)
        followSystem = false
        store.remember(picked)
        look = picked
        themePush = ThemeSync.colorScript(id)
        viewModelScope.launch {
            runCatching { VibeWidget().updateAll(getApplication()) }
        }
    }

    /** Installs a gallery pack off the main thread, then applies it on the main thread. */
    fun pickPack(pack: GalleryPack) {
        // Same gate and busy pattern as importZip, but the pack is downloaded by ThemeGallery.
        if (!ThemeSync.pushesBack(ThemeSync.Cause.USER_PICK)) return
        themeBusy = true
        themeNote = "Downloading ${pack.name}…"
        viewModelScope.launch(Dispatchers.IO) {
            // A failed install yields null, which is still handed to applyPackInstall so the
            // busy state can end.
            val adopted = runCatching {
                ThemeGallery(getApplication()).install(pack, look.reducedMotion)
            }.getOrNull()
            withContext(Dispatchers.Main) { applyPackInstall(this@WalletModel, adopted, pack) }
            runCatching { VibeWidget().updateAll(getApplication()) }
        }
    }

    /** Hands the surface back to the phone's light or dark mode. */
    fun useSystemTheme(systemIsDark: Boolean) {
        // followSystem must be true before applySystem, which returns early otherwise.
        ThemeStore(getApplication()).setFollowSystem(true)
        followSystem = true
        applySystem(systemIsDark)
        themePush = ThemeSync.colorScript(if (systemIsDark) "dark" else "reef")
    }

    /**
     * Applies the system light or dark palette when the user follows the
     * system, keeping the user's own preferences.
     */
    fun applySystem(systemIsDark: Boolean) {
        // Only the palette follows the system; motion, currency, language, sounds and hidden
        // balances stay as the user set them.
        if (!followSystem) return
        val base = if (systemIsDark) VibeLooks.dark else VibeLooks.reef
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
        // A request is shown through the receive sheet, its amount panel open.
        screen = Screen.Request
    }

    fun openDca(mint: String, symbol: String = "") {
        dcaMint = mint
        dcaSymbol = symbol
        screen = Screen.Dca
    }

    /** Moves a parsed pay link into the send sheet, fields prefilled. */
    fun reviewPay() {
        // Worked example: a link with spl "SOL", blank or missing sends native SOL with no mint. A
        // link for a mint the wallet does not hold is refused with a message. A held mint is
        // flagged and prefilled.
        val request = pendingPay ?: return
        val spl = request.spl
        val held = if (spl.isNullOrBlank() || spl == "SOL") {
            null
        } else {
            tokens.firstOrNull { it.mint == spl }
        }
        if (!spl.isNullOrBlank() && spl != "SOL" && held == null) {
            message = "That token is not in this wallet, so this pay link cannot be sent yet."
            return
        }
        held?.let { flagToken(it.mint) }
        // A missing amount becomes "", so the sheet opens with an empty amount field.
        presentSend(request.to, request.amount ?: "", held?.mint)
    }

    /** Opens the send sheet with the given fields prefilled. */
    fun presentSend(to: String? = null, amount: String? = null, mint: String? = null) {
        // Every field starts empty unless the caller is prefilling it.
        pendingRecipient = to ?: ""
        pendingSendAmount = amount ?: ""
        pendingSendMint = mint ?: ""
        // SendMath.keepBanner gets the current banner and decides what stays while the sheet
        // opens.
        message = SendMath.keepBanner(message)
        sendOpen = true
    }

    /** Opens the review for one saved DCA plan, unlocking first when needed. */
    fun reviewDca(id: String) {
        // An unknown plan id does nothing. The token is flagged before any unlock prompt.
        val plan = DcaBook(getApplication()).list().firstOrNull { it.id == id } ?: return
        flagToken(plan.mint)
        // The plan runs only after the session is open, either now or from the unlock's queued
        // action.
        val ready: () -> Unit = { viewModelScope.launch { runDcaPlan(plan) } }
        if (sessionLocked || session == null) {
            requestUnlock(PasswordPurpose.Unlock, ready)
        } else {
            ready()
        }
    }

    /** Looks up a warning for a token and shows it when there is one. */
    fun flagToken(mint: String) {
        // Only a non-blank warning replaces scoreWarning, so a clean result leaves an earlier
        // warning showing.
        viewModelScope.launch {
            val warning = withContext(Dispatchers.IO) { WalletModelFlagTokenWarning(mint)() }
            if (!warning.isNullOrBlank()) scoreWarning = warning
        }
    }

    /** Last saved portfolio snapshot. */
    fun portfolioSnapshot(): String = settings.portfolioSnapshot
    fun rememberPortfolio(json: String) { settings.portfolioSnapshot = json }

    /** Opens the revoke review for one token approval, unlocking first when needed. */
    fun reviewRevoke(account: String, mint: String, program: String) {
        // The review is built after unlock, when the session can sign.
        val go: () -> Unit = { viewModelScope.launch { ReviewRevokeGo(this@WalletModel, account, program).invoke() } }
        if (sessionLocked || session == null) requestUnlock(PasswordPurpose.Unlock, go) else go()
    }

    /**
     * A failed lookup counts as no approvals. Each delegate found gets its own revoke notice.
     */
    fun scanApprovals() {
        if (address.isBlank()) return
        viewModelScope.launch(Dispatchers.IO) {
            val found = runCatching { rpc.delegates(address) }.getOrDefault(emptyList())
            for (row in found) {
                SiteNotes.showRevoke(
                    getApplication(), row.mint, row.account, row.program,
                )
            }
        }
    }

    fun noteVibeCheck(mint: String) {
        if (mint.isBlank()) return
        // Day numbers come from the UTC date. The streak is computed from the last check day, and
        // the mint is added to today's list once.
        val today = System.currentTimeMillis() / 86_400_000L
        val next = CheckStreak.next(
            settings.checkDay, settings.checkStreak, today,
        )
        settings.checkStreak = next
        settings.checkDay = today
        settings.checkedToday = (settings.checkedToday
            .lines().filter { it.isNotBlank() }.plus(mint)
            .distinct().joinToString("\n"))
    }

    fun setExit(mint: String, symbol: String, price: Double, takeProfit: Boolean) {
        // A blank mint or a non-positive price sets nothing. The target price comes from
        // PriceTarget for the chosen side.
        if (mint.isBlank() || price <= 0.0) return
        val target = if (takeProfit) { PriceTarget.takeProfit(price) }
        else { PriceTarget.stop(price) }
        viewModelScope.launch {
            setExitAlert(takeProfit, symbol, mint, target)
        }
    }

    fun setDefaultBuy(sol: String) {
        settings.defaultBuySol = sol
    }

    /**
     * The Swap screen is switched inside go, so after a password prompt the user lands on the swap
     * review rather than back where they were.
     */
    fun reviewSwapTransaction(txB64: String, afterSend: (suspend (String) -> Unit)? = null) {
        val go: () -> Unit = {
            screen = Screen.Swap
            viewModelScope.launch { reviewSwapTransactionGo(txB64, afterSend) }
        }
        if (!sessionLocked && session != null) go()
        else requestUnlock(PasswordPurpose.Unlock, go)
    }

    /**
     * The token warning starts before any unlock, so it can be ready when the review opens.
     */
    fun reviewSend(to: String, amount: String, token: SolanaRpc.TokenRow?) {
        token?.let { flagToken(it.mint) }
        val go: () -> Unit = {
            viewModelScope.launch { reviewSendGo(token, amount, to) }
        }
        if (!sessionLocked && session != null) go()
        else requestUnlock(PasswordPurpose.Unlock, go)
    }

    /**
     * The rate limit is checked first. Success and failure both update the limit, and onOk runs on
     * the main thread after success.
     */
    fun checkPassword(password: String, onOk: () -> Unit) {
        val json = vaultJson ?: return
        if (passwordBlocked()) { message = "Wait before trying the password again."; return }
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { WalletModelCheckPassword(json, password, this@WalletModel)() }
                noteSuccess()
                onOk()
            } catch (e: Exception) { noteFailure(UnlockErrors.format(coreMessage(e), password.length)) }
        }
    }

    /**
     * The password gates the new account, so a wrong one counts as a failed attempt. The new
     * account still needs an unlock from the lock screen.
     */
    fun addAccount(name: String, password: String) {
        val json = vaultJson ?: return
        if (passwordBlocked()) {
            message = rateHint.ifBlank { "Wait before trying the password again." }; return
        }
        viewModelScope.launch {
            busy = true
            try {
                val updated = withContext(Dispatchers.IO) {
                    addNamedAccount(json, password, name)
                }
                noteSuccess()
                persist(updated)
                loadPublic()
                message = "Added an account. Unlock it from the lock screen to use it."
                SecureLog.log("vault", "added account")
            } catch (e: Exception) { noteFailure(UnlockErrors.format(coreMessage(e), password.length)) } finally { busy = false }
        }
    }

    /**
     * Persists the new active account, closes the session and sends the user to the lock screen to
     * unlock it.
     */
    fun switchAccount(id: String) {
        val json = vaultJson ?: return
        viewModelScope.launch {
            try {
                val updated = withContext(Dispatchers.IO) { switchAccountUpdated(json, id) }
                persist(updated)
                lockSession()
                loadPublic()
                screen = Screen.Lock
                SecureLog.log("vault", "switched account")
            } catch (e: Exception) { message = coreMessage(e) }
        }
    }

    fun chooseCluster(next: String) {
        // Any value other than "mainnet" or "devnet" is ignored. A new choice clears the mismatch
        // flag and reloads balances from the new endpoint.
        if (next != "mainnet" && next != "devnet") return
        cluster = next
        settings.cluster = next
        clusterMismatch = false
        SecureLog.log("net", "showing $next")
        refresh()
    }

    fun setCustomRpc(url: String) {
        // A blank URL removes the custom endpoint for the cluster on screen only; a URL without
        // https is refused.
        if (url.isBlank()) {
            settings.setCustomRpc(cluster, "")
            message = "Using the public $cluster endpoint."
            refresh()
            return
        }
        if (!ClusterPolicy.isHttpsRpc(url)) { message = "RPC URL must start with https://"; return }
        settings.setCustomRpc(cluster, url)
        SecureLog.log("net", "custom rpc host set")
        refresh()
    }

    fun setAutoLock(ms: Long) {
        settings.autoLockMs = ms
        autoLockChoice = ms
        // Touching restarts the idle clock, so the new timeout is measured from now.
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
        // Replaces the page responder. On the first reply it takes MwaHub.onResult, and clears
        // both before answering, so the caller hears once. A refusal sends an empty list.
        webResponder = { _, ok, payload ->
            val done = MwaHub.onResult
            MwaHub.onResult = null
            webResponder = null
            // The payload carries one result per line: base64 transactions for signTransaction,
            // base64 signatures for signMessage, base58 signatures for signAndSendTransaction.
            // Each non-blank line is decoded, and bad base64 throws.
            done?.invoke(ok, if (!ok) emptyList() else payload.lines().filter { it.isNotBlank() }.map {
                // Worked example: a reply of two non-blank lines yields two byte arrays, decoded
                // from base58 for signAndSendTransaction and from base64 otherwise.
                if (method == "signAndSendTransaction") signatureOf(it) else Base64.getDecoder().decode(it)
            })
        }
        // Messages go through the message sheet with the whole batch; the transaction methods go
        // through askWebSign.
        if (method == "signMessage") {
            // The messages are shown one after another; none gives an empty string.
            askWebMessage("base64", payloads.firstOrNull() ?: "", "mwa", origin, batch = payloads)
        } else {
            askWebSign(method, payloads, "mwa", origin)
        }
    }

    /// A reply may be a base58 signature of 64 bytes, a base64 blob whose
    /// first byte is 1 followed by the 64 signature bytes, or anything else,
    /// which is returned as its UTF-8 bytes.
    internal fun signatureOf(payload: String): ByteArray {
        // Only a base58 string that decodes to exactly 64 bytes is taken as a bare signature.
        val base58 = runCatching { Base58.decode(payload.trim()) }.getOrNull()
        if (base58 != null && base58.size == 64) return base58
        // Only the first line is base64-decoded. It must be longer than 65 bytes and start with 1;
        // bytes 1 to 64 are then returned.
        val raw = runCatching { Base64.getDecoder().decode(payload.lineSequence().first()) }.getOrNull()
        if (raw != null && raw.size > 65 && raw[0] == 1.toByte()) return raw.copyOfRange(1, 65)
        return payload.toByteArray(Charsets.UTF_8)
    }

    fun skipBackupWarning() {
        // The skip is recorded in settings and the user is warned once in the banner.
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
        // A disallowed origin is refused on both channels, page and external app, so neither
        // waits.
        if (!originAllowed(origin)) {
            webResponder?.invoke(requestId, false, "origin not allowed")
            MwaHub.onResult?.invoke(false, emptyList())
            MwaHub.onResult = null
            return
        }
        // A remembered site connects without asking again.
        if (settings.connectedSites().contains(origin)) {
            // A site already connected gets the address straight away, without the prompt.
            webResponder?.invoke(requestId, true, address)
            if (requestId == "mwa") MwaHub.completeConnect(true)
            return
        }
        // Setting connectRequest here is what puts the connect prompt on screen; the name falls
        // back to the origin.
        connectOrigin = origin
        connectRequest = requestId
        connectName = name ?: origin
        connectIcon = icon
        connectUnverified = unverified
    }

    /**
     * Sets the home page, which resumeSite then checks and rewrites.
     */
    fun openHome() {
        webStartUrl = "https://appsite.example/?app=1"
        resumeSite()
    }

    fun showSite() {
        webStartUrl = "https://appsite.example/wallet.html?app=1"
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
        // Unknown labels are ignored.
        when (label) {
            "Wallet" -> showSite()
            "Home" -> openHome()
            "More" -> WebNav.clickMore()
            "Signal" -> openWeb("https://appsite.example/signal.html?app=1")
            "Swap" -> openWeb("https://appsite.example/swap.html?app=1")
            "Insights" -> openWeb("https://appsite.example/insights.html?app=1")
        }
    }

    fun resumeSite() {
        // Shows loading and clears any earlier page error before the page is reapplied.
        webLoading = true
        webError = null
        // Keep the current page only if it is openable or a login callback;
        // otherwise fall back to the home page.
        val current = webStartUrl
        // A page that OriginPolicy cannot open and that is not a login callback is replaced by the
        // home page.
        val page = if (current != null &&
            (OriginPolicy.pageUrl(current) != null || XLogin.isCallback(current))
        ) current else null
        webStartUrl = HomeLinks.rewrite(page ?: "https://appsite.example/?app=1")
        // The counter rises even when the URL is unchanged, so the page is applied again.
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
        // Steps run 0 to 3, four in all. The tap on step 3 closes the tour for good.
        if (coachStep >= 3) {
            coachOpen = false
            settings.coachSeen = true
        } else {
            coachStep += 1
        }
    }

    fun resetCoach() {
        // Clears the seen flag and opens the tour from the first step on the web screen.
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
            // Rereads the stored alerts into state.
            alerts = AlertBook(getApplication()).alerts()
        }
    }

    internal fun noteAlertChange() {
        // Stamps the local edit in epoch seconds, the stamp syncAlerts compares with the remote
        // record.
        settings.alertUpdated = System.currentTimeMillis() / 1000
        syncAlerts()
    }

    fun syncAlerts() {
        // Needs sync turned on, an address and an open session, because each request is signed. It
        // also waits out any retryAt the server asked for.
        if (!settings.alertSync || address.isBlank()) return
        if (session == null) return
        val now = System.currentTimeMillis() / 1000
        if (now < settings.alertRetryAt) return
        viewModelScope.launch {
            val wallet = address
            // A null result means the read was not signed or not allowed, and the sync stops
            // there.
            val out = signedRead(wallet) ?: return@launch
            when (AlertSync.step(out.code)) {
                AlertSync.Step.Wait -> {
                    settings.alertRetryAt =
                        System.currentTimeMillis() / 1000 + out.retryAfterSec
                    return@launch
                }
                AlertSync.Step.Leave -> return@launch
                // Both steps adopt a newer remote record before deciding whether to push; Wait and
                // Leave stop the run.
                AlertSync.Step.Reread, AlertSync.Step.Apply -> applyRemote(out.remote)
            }
            // Push only when the local edit is newer than the remote record.
            val local = withContext(Dispatchers.IO) { syncAlertsLocal(this@WalletModel) }
            val remoteUpdated = out.remote?.updated ?: 0L
            // Worked example: a local stamp of 500 against a remote 480 pushes; against 520 it
            // leaves things alone.
            if (settings.alertUpdated > remoteUpdated) pushAlerts(wallet, local)
        }
    }

    private suspend fun applyRemote(remote: AlertSync.Remote?) {
        // A remote record that is not newer than the local stamp is ignored, so local edits are
        // not overwritten.
        val r = remote ?: return
        if (r.updated <= settings.alertUpdated) return
        // Keeps enabled alerts only, the first alert per mint, and at most 100 of them.
        val merged = r.alerts
            .filter { it.enabled }
            .distinctBy { it.mint }
            .take(100) // at most 100 alerts
            .map { WatchAlert(it.mint, percent = it.pct, target = it.above, below = it.below) }
        withContext(Dispatchers.IO) { replaceAlerts(merged) }
        // Adopts the remote stamp, so the next sync does not push the same data back.
        settings.alertUpdated = r.updated
        alerts = merged
    }

    /// Signs a read request for the wallet's alerts and fetches them; null when
    /// the clock check fails, the local record is newer or signing is refused.
    private suspend fun signedRead(wallet: String): AlertSync.Outcome? {
        val ts = System.currentTimeMillis() / 1000
        // A local stamp ahead of the current clock stops the read.
        if (!AlertSync.clockOk(ts, ts) || ts < settings.alertUpdated) return null
        // The read is refused when the session cannot sign.
        val sig = signAlert(AlertSync.readMessage(wallet, ts)) ?: return null
        return withContext(Dispatchers.IO) { signedRead(wallet, sig, ts) }
    }

    /**
     * Sign a watchlist message with the kept wallet and ship it to the cloud. The shared state
     * machine decides the next step from the cloud's code: record the remote stamp, read the
     * alerts back, wait before the next attempt, or leave it.
     */
    private suspend fun pushAlerts(wallet: String, rows: List<WatchAlert>) {
        val ts = System.currentTimeMillis() / 1000
        // Same clock and session guards as the read before anything is sent.
        if (!AlertSync.clockOk(ts, ts) || ts < settings.alertUpdated) return
        val sig = signAlert(AlertSync.message(wallet, ts)) ?: return
        val outcome = withContext(Dispatchers.IO) {
            pushAlertsOutcome(wallet, ts, sig, rows)
        } ?: return
        when (AlertSync.step(outcome.code)) {
            AlertSync.Step.Apply -> {
                // The remote stamp is recorded only when the server returned one above zero.
                if ((outcome.remote?.updated ?: 0L) > 0L) {
                    settings.alertUpdated = outcome.remote?.updated ?: ts
                }
            }
            AlertSync.Step.Reread -> {
                // Reads the record back and applies it if it is newer.
                applyRemote(signedRead(wallet)?.remote)
            }
            AlertSync.Step.Wait -> {
                settings.alertRetryAt = System.currentTimeMillis() / 1000 + outcome.retryAfterSec
            }
            AlertSync.Step.Leave -> Unit
        }
    }

    /** Sign [text] with the current session; the Base58 signature, or null without a session. */
    private suspend fun signAlert(text: String): String? {
        // The text is base64-encoded and signed off the main thread against the cluster's genesis
        // hash. signatureOf then takes the 64 signature bytes, which are returned base58-encoded.
        val sess = session ?: return null
        val b64 = Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))
        val genesis = withContext(Dispatchers.IO) { genesisHash() }
        val signed = withContext(Dispatchers.Default) { signAlertMessage(sess, b64, genesis) }
        return Base58.encode(signatureOf(signed))
    }

    fun removeAlert(mint: String) {
        // Removes the alert, stamps the change (which may start a sync), then reloads the list.
        viewModelScope.launch {
            AlertBook(getApplication()).remove(mint)
            noteAlertChange()
            alerts = AlertBook(getApplication()).alerts()
        }
    }

    fun setQuiet(start: Int, end: Int) {
        viewModelScope.launch {
            AlertBook(getApplication()).setQuiet(start, end)
        }
    }

    /** Set a below-price alert on [mint] at [price]. */
    fun watchBelow(mint: String, price: Double) {
        // Mints that AlertLogic rejects and non-positive prices are ignored. An existing alert
        // keeps its other fields and gets a new below price; otherwise a fresh alert is made.
        if (AlertLogic.mintIn(mint) == null || price <= 0) return
        viewModelScope.launch(Dispatchers.IO) {
            val book = AlertBook(getApplication())
            val existing = book.alerts().firstOrNull { a -> a.mint == mint } ?: WatchAlert(mint)
            book.upsert(existing.copy(below = price))
            noteAlertChange()
        }
    }

    /** Open or update an alert on [mint] from the values a page passed. */
    fun watchFromPage(mint: String, symbol: String, percent: Double, target: Double) {
        // Like watchBelow, but AlertLogic.withPageFall merges the page's symbol, percent and
        // target into the alert.
        if (AlertLogic.mintIn(mint) == null) return
        viewModelScope.launch(Dispatchers.IO) {
            val book = AlertBook(getApplication())
            val existing = book.alerts().firstOrNull { a -> a.mint == mint } ?: WatchAlert(mint)
            book.upsert(AlertLogic.withPageFall(existing, symbol, percent, target))
            noteAlertChange()
        }
    }

    /** Build the portfolio JSON, keep it as the snapshot and hand it to the requesting page. */
    fun portfolio(requestId: String) {
        // The JSON is built on IO and stored as the latest snapshot before the page gets it.
        viewModelScope.launch(Dispatchers.IO) {
            val json = SignalSync.portfolioJson(getApplication(), address)
            settings.portfolioSnapshot = json
            withContext(Dispatchers.Main) { sendPortfolioResponse(this@WalletModel, requestId, json) }
        }
    }

    /** The page's copyCall: does "Buy the same" for the feed's call [callId] (it only opens the swap), then answers [requestId]. */
    fun copyCall(requestId: String, callId: String) {
        viewModelScope.launch {
            // A failed feed load counts as an empty feed, so the page hears that the call is not
            // there.
            val call = withContext(Dispatchers.IO) { runCatching { SignalSync.loadCalls() }.getOrDefault(emptyList()) }
                .firstOrNull { it.id == callId }
            // The page is answered before the swap opens.
            webResponder?.invoke(requestId, call != null, if (call != null) "" else "That call is not in the feed.")
            if (call != null) openBuy(call.mint, call.symbol)
        }
    }

    /** Remember the token a swap is buying and show its score warning while it is still pending. */
    fun noteSwapMint(mint: String) {
        // Set before the lookup starts, so the check after it can see whether a newer swap took
        // over.
        pendingSwapMint = mint
        viewModelScope.launch {
            val warning = withContext(Dispatchers.IO) {
                SignalSync.swapWarning(getApplication(), mint)
            }
            if (pendingSwapMint == mint) scoreWarning = warning
        }
    }

    /** Open the in-app scanner for the page request [requestId]. */
    fun beginScan(requestId: String) {
        // The request id decides where finishScan sends the result.
        scanRequest = requestId
        screen = Screen.Scan
    }

    /** Close the send form and open the scanner for its address. */
    fun beginSendScan() {
        // The send sheet closes first; finishScan reopens it with the scanned address.
        scanRequest = "send"
        sendOpen = false
        screen = Screen.Scan
    }

    /**
     * Mixes the active address's transaction log with the contact list.
     */
    fun recentRecipients(): List<Recents.Person> =
        Recents.pick(TxLog(getApplication<Application>()).all(address), addressBook)

    fun finishFingerprintOffer(enable: Boolean, activity: FragmentActivity? = null) {
        // Declining clears the offer.
        if (!enable) {
            fingerprintOffer = null
            return
        }
    }

    fun clearFingerprintOffer() {
        fingerprintOffer = null
    }

    fun finishScan(raw: String?) {
        // The request is taken and cleared first, and the web screen comes back, whatever the scan
        // produced.
        val id = scanRequest
        scanRequest = null
        screen = Screen.Web
        // For a send scan, a readable code prefills the sheet. An unreadable non-blank code shows
        // an error and opens an empty sheet, and a cancel opens an empty sheet.
        if (id == "send") {
            val pay = AlertLogic.parsePay(raw)
            if (pay != null) {
                presentSend(pay.address, pay.amountSol?.toString(), pay.splMint)
            } else if (!raw.isNullOrBlank()) {
                message = "That code is not a Solana address."
                presentSend()
            } else {
                presentSend()
            }
            return
        }
        // No scan was pending, so there is nothing to answer.
        if (id == null) return
        // A scan started by a web page answers that page.
        if (raw.isNullOrBlank()) {
            webResponder?.invoke(id, false, "cancelled")
            return
        }
        val pay = AlertLogic.parsePay(raw)
        // A readable code answers with its address; anything else answers false with a fixed
        // reason.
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
        // Old rows and notes clear before the address check, so a retry never shows stale results.
        screen = Screen.Reclaim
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
            // A failure sets the note the Reclaim screen offers Retry for.
            withContext(Dispatchers.Main) { applyReclaimResult(this@WalletModel, found) }
        }
    }

    fun retryReclaim() {
        openReclaimFromPage()
    }

    fun openHelp(from: Screen = screen) {
        // Coming from Help itself would return to Help, so Settings is used instead.
        helpReturn = if (from == Screen.Help) Screen.Settings else from
        screen = Screen.Help
    }

    fun openHelpFromTour() {
        // Opening help from the tour also counts as seeing the tour. Help returns to Welcome
        // without a vault and to the web screen with one.
        settings.tourSeen = true
        helpReturn = if (vaultJson == null) Screen.Welcome else Screen.Web
        screen = Screen.Help
    }

    fun showTipsAgain() {
        tipsSeen = HelpTips.reset()
        settings.tipsSeen = tipsSeen
        message = "Tips will show again."
    }

    fun dismissTip(url: String?) {
        // A URL with no matching tip surface changes nothing.
        val surface = HelpTips.surfaceOf(url) ?: return
        tipsSeen = HelpTips.dismiss(tipsSeen, surface)
        settings.tipsSeen = tipsSeen
    }

    fun openVaultSettings() {
        // A locked session sends the user to the lock screen instead of settings.
        if (sessionLocked) {
            screen = Screen.Lock
            return
        }
        screen = Screen.Settings
    }

    fun noteWebUrl(url: String?) {
        // Only pages OriginPolicy accepts are remembered, and the generation is not bumped, so
        // nothing reloads.
        val page = OriginPolicy.pageUrl(url) ?: return
        webStartUrl = HomeLinks.rewrite(page)
    }

    fun setAutoConnect(on: Boolean) {
        settings.autoConnectVibe = on
        autoConnectOn = on
        // The generation bump applies the page again under the new setting.
        webGeneration++
    }

    fun openNativeWallet() {
        showSite()
    }

    fun openRoute(route: AppRoutes.Route) {
        // Rejected routes only show their reason. Any other route is held while a stored vault is
        // locked, except Install. Without a vault, routes apply at once.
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
                // An install with no vault starts setup; with one it shows the site.
                if (vaultJson == null) {
                    screen = if (settings.tourSeen) Screen.Welcome else Screen.Tour
                } else {
                    showSite()
                }
            }
            is AppRoutes.Route.Connect ->
                askConnect("deeplink", route.origin, route.origin, unverified = false)
            is AppRoutes.Route.Open -> {
                // A token page marked as a sell opens the sell page. A token page asking for
                // side=buy opens the swap with an empty symbol. Any other URL loads in the web
                // screen.
                val token = route.native as? AppRoutes.Native.Token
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
                // The link is kept for reviewPay, and the editable fields start from it, with SOL
                // when no token is named.
                pendingPay = route.request
                // The Pay screen edits these, prefilled from the link.
                payAmount = route.request.amount.orEmpty(); payToken = route.request.spl ?: "SOL"; payMemo = route.request.memo.orEmpty()
                screen = Screen.Pay
            }
            is AppRoutes.Route.Rejected -> message = route.reason
        }
    }

    fun consumePendingRoute() {
        // Cleared before applying, so the route is applied once even if applying it leads back
        // here.
        val route = pendingRoute ?: return
        pendingRoute = null
        applyRoute(route)
    }

    fun approveConnect() {
        // Both the request id and the origin must still be present; otherwise there is no prompt
        // to answer.
        val id = connectRequest ?: return
        val origin = connectOrigin ?: return
        settings.connectSite(origin, wallet = address)
        connectedSites = settings.connectedSites()
        // Decodes the address for external apps; it is null when the address does not decode.
        MwaHub.publicKey = runCatching { Base58.decode(address) }.getOrNull()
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
        // Clears the prompt state first, then answers on the channel the id names.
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
        // Checks run in this order: the site may sign, no other sheet is open, at least one
        // transaction is present. Each refusal is answered at once.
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
        viewModelScope.launch {
            busy = true
            try {
                // The first transaction is shown, with the whole list kept as the batch. It sends
                // after signing only for signAndSendTransaction.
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
                // Any failure while building the sheet, a cluster mismatch included, is sent back
                // to the page as a refusal.
                webResponder?.invoke(requestId, false, coreMessage(e))
            } finally {
                busy = false
            }
        }
    }

    fun askSignInMessage(message: String, requestId: String, origin: String) {
        // Only the fixed home origin may ask. A blank request id means nobody is answered.
        if (OriginPolicy.originOf(origin) != "https://ixleria.example" && origin != "https://ixleria.example") {
            if (requestId.isNotBlank()) {
                webResponder?.invoke(requestId, false, "origin not allowed")
            }
            return
        }
        val b64 = Base64.getEncoder().encodeToString(message.toByteArray(Charsets.UTF_8))
        // A preview that fails leaves the sheet without message details, rather than failing the
        // request.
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
        // go returns Unit so it matches the () -> Unit action that requestUnlock takes.
        val go = {
            viewModelScope.launch { runAccountSync() }
            Unit
        }
        if (!sessionLocked && session != null) {
            go()
        } else {
            requestUnlock(PasswordPurpose.Unlock, go)
        }
    }

    /** Re-reads the linked account now. A not_logged_in error clears the stored token. */
    fun refreshLinkedAccount() {
        val token = settings.vibeToken
        // Without a stored token, the full sync flow runs instead, behind an unlock when needed.
        if (token.isBlank()) {
            startAccountSync()
            return
        }
        viewModelScope.launch {
            busy = true
            try {
                applyAccountPull(token)
                message = "Favorites synced."
            } catch (e: Exception) {
                // A not_logged_in error, whether parsed or just in the text, clears the stored
                // token, so the next attempt logs in again.
                if (AccountLink.errorOf(e.message.orEmpty()) == "not_logged_in" ||
                    e.message?.contains("not_logged_in") == true) {
                    settings.vibeToken = ""
                }
                message = e.message ?: "Could not sync favorites."
            } finally {
                busy = false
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
        val rotated = withContext(Dispatchers.IO) { accountRefresh(token) }
        // A blank rotation result keeps the old token; later steps use whatever is stored.
        if (!rotated.isNullOrBlank()) settings.vibeToken = rotated
        val use = settings.vibeToken
        // 2) READ the account.
        val me = withContext(Dispatchers.IO) { accountMe(use) }
        // An unreadable account stops the pull before anything local changes.
        if (!AccountLink.ok(me)) {
            throw IllegalStateException(AccountLink.errorOf(me) ?: "Could not read the account.")
        }
        // 3) PREFS for buy-with.
        val prefs = withContext(Dispatchers.IO) { accountPrefs(use) }
        // 4) MERGE.
        val remoteWatch = AccountLink.watchOf(me)
        // Stored one wallet per line; refreshPnl reads this list.
        settings.linkedWallets = AccountLink.walletsOf(me).joinToString("\n")
        // The merged watchlist goes to settings and to state before local-only entries are pushed
        // up.
        val mergedWatch = AccountLink.mergeWatch(settings.watchlist(), remoteWatch)
        settings.setWatchlist(mergedWatch)
        watchlist = mergedWatch
        if (prefs != null) AccountLink.defaultBuyOf(prefs)?.let { settings.defaultBuySol = it }
        // 5) PUSH local favorites not already on the server.
        val toPush = mergedWatch - remoteWatch
        // Only favourites missing on the server are sent.
        withContext(Dispatchers.IO) {
            applyWatches(toPush, use)
        }
    }

    fun askWebMessage(
        encoding: String, payload: String, requestId: String, origin: String,
        page: String = "", caller: String = "", batch: List<String> = emptyList(),
    ) {
        // Same connect check as transaction signing.
        if (!VibeBridge.maySign(origin, autoConnectOn, !sessionLocked, settings.connectedSites())) {
            webResponder?.invoke(requestId, false, "Connect this site first"); return
        }
        // Text that is not valid base64 becomes "", used only when the preview has no text.
        val plain = if (encoding == "base64") {
            runCatching { String(Base64.getDecoder().decode(payload)) }.getOrDefault("")
        } else payload
        // Log the request before any approval sheet is shown.
        SecureLog.log(
            "sign",
            "message request page=${SignInLog.page(page)} caller=${SignInLog.caller(caller)}",
        )
        // The sheet and the signer get base64. Plain text is encoded first, and base64 input is
        // passed through as given.
        val b64 = if (encoding == "base64") payload
            else Base64.getEncoder().encodeToString(payload.toByteArray())
        val v = runCatching { previewSignMessage(b64) }.getOrNull()
        // The page's origin, compared with the home origin below when a page is named.
        val pageHost = OriginPolicy.originOf(page)
        // maySign() accepts any connected page; only the home site's own
        // sign-in message may skip the approval sheet.
        if (signInAuto && origin == SignInMessages.ORIGIN &&
            (page.isBlank() || pageHost == SignInMessages.ORIGIN) && v != null && !v.blocked) {
            // Checks the decoded preview text, or the plain payload when the preview has none.
            val text = v.text.ifBlank { plain }
            // An allowed message is signed without a sheet and the function returns; anything else
            // falls through to the sheet.
            if (SignInMessages.allows(origin, text)) { autoSignMessage(b64, requestId); return }
        }
        // A sheet for signMessage carrying the batch, so several messages can follow one another.
        approval = (Approval(
            "Sign message", origin, null, v, b64, emptyList<AltAccount>(), true, requestId,
            "signMessage", batch, 0, emptyList<String>(), emptyList<String>(), false,
        ))
    }

    /** Turns automatic signing of the home site's sign-in message on or off. */
    fun allowSignInMessages(on: Boolean) {
        // Stored and mirrored, then logged.
        settings.signInAutoVibe = on
        signInAuto = on
        SecureLog.log(
            "sign",
            if (on) "signin auto on for kestrelpay.example" else "signin auto revoked",
        )
    }

    /** Sign a validated sign-in message with no approval sheet. */
    private fun autoSignMessage(b64: String, requestId: String) {
        // A locked wallet throws inside the try, so the page gets a refusal with that text.
        viewModelScope.launch {
            busy = true
            try {
                val s = session ?: error("Wallet is locked")
                val genesis = withContext(Dispatchers.IO) { genesisHash() }
                val sig = withContext(Dispatchers.Default) {
                    WalletModelAutoSignSig(s, b64, genesis, this@WalletModel)()
                }
                // The page gets the 64 signature bytes, base64-encoded.
                webResponder?.invoke(requestId, true, Base64.getEncoder().encodeToString(signatureOf(sig)))
                Toast.makeText(getApplication(), "Signed in with Kestrel Pay", Toast.LENGTH_SHORT).show()
                SecureLog.log("sign", "signin auto")
            } catch (e: Exception) {
                webResponder?.invoke(requestId, false, coreMessage(e))
            } finally {
                busy = false
            }
        }
    }

    /** Close the approval sheet and tell the requesting app, if any, that it was rejected. */
    fun rejectApproval() {
        // The sheet is cleared first, then the requesting page is told it was rejected.
        val sheet = approval
        approval = null
        scoreWarning = null
        accountNonce = null
        sheet?.webRequestId?.let { webResponder?.invoke(it, false, "rejected") }
    }

    fun signAfterBiometric() {
        // Refusals go in order: an unsignable preview or blocked message shows its reason, and a
        // cluster mismatch refuses before any unlock is asked.
        val a = approval ?: return
        // A preview that cannot be signed or a blocked message is refused with its reason.
        if (a.preview?.canSign == false || a.message?.blocked == true) {
            message = a.preview?.blockReason ?: a.message?.blockReason
            return
        }
        // Never sign while the RPC cluster differs from the network on screen.
        if (clusterMismatch) { message = "Refusing to sign because the RPC cluster does not match the network on screen."; return }
        // Approving is the wallet unlock: enter the password (if still locked), then sign.
        val doSign = { viewModelScope.launch { signApproval(a) } }
        // Signing waits for the password if the session is locked; otherwise it starts at once.
        if (sessionLocked || session == null) requestUnlock(PasswordPurpose.Unlock) { doSign() } else doSign()
    }

    /** Close the recovery-phrase reveal. */
    fun clearReveal() { revealedPhrase = null; if (screen == Screen.Reveal) screen = Screen.Settings }

    /** Back up to the previous step (small flows step back; the browse tabs return to Web). */
    fun back() {
        // Any banner is cleared on every back step.
        message = null
        when (screen) {
            // Leaving the phrase screens discards the draft. The user goes to Welcome when there
            // is no wallet yet, else to the web screen.
            Screen.Confirm, Screen.Import -> { draftPhrase = null; screen = if (address.isEmpty()) Screen.Welcome else Screen.Web }
            Screen.Backup -> { draftPhrase = null; screen = if (address.isEmpty()) Screen.Welcome else Screen.Web }
            Screen.Password -> {
                // Backing out of the password drops the queued action and any backup verification.
                afterUnlock = null; backupVerify = false
                screen = if (vaultJson == null) Screen.Welcome else if (sessionLocked) Screen.Lock else Screen.Web
            }
            Screen.Receive, Screen.History, Screen.Reclaim, Screen.Swap, Screen.Insights, Screen.Explorer, Screen.Article, Screen.Home, Screen.Signal -> screen = Screen.Web
            Screen.Dca -> screen = Screen.Web
            Screen.Copy -> screen = Screen.Web
            Screen.CopyLog -> screen = Screen.Web
            Screen.Request, Screen.Pay -> screen = Screen.Web
            // Backing out of the tour finishes it, with the same push prompt and routing.
            Screen.Tour -> finishTour()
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
        tx: String, fromDapp: Boolean, origin: String, webRequestId: String?,
        webMethod: String?, sendAfterSign: Boolean,
        batch: List<String> = listOf(tx), index: Int = 0, signedSoFar: List<String> = emptyList(),
        afterSend: (suspend (String) -> Unit)? = null,
    ) {
        // Checking the network first means no preview is built against the wrong cluster.
        ensureCluster()
        val alts = withContext(Dispatchers.IO) { fetchAlts(tx) }
        val p = previewTransaction(tx, address, 10.0, alts, fromDapp)
        // Watch the fee payer, both sides of every SOL transfer and the wallet's token accounts (at most 16).
        val keys = (listOf(p.feePayer) + p.solTransfers.flatMap { listOf(it.from, it.to) } + tokens.map { it.account })
            .filter { it.isNotBlank() }.distinct().take(16)
        // Lets the simulation report token amounts with each account's decimals.
        val decimalsByAccount = tokens.associate { it.account to it.decimals }
        val sim = withContext(Dispatchers.IO) { showTxApprovalSim(tx, keys, decimalsByAccount) }

        // Worked example: index 1 in a batch of 3 is titled "Transaction 2 of 3".
        val title = if (batch.size > 1) "Transaction ${index + 1} of ${batch.size}" else "Approve transaction"
        approval = Approval(title, origin, p, null, txB64 = tx, alts = alts, fromDapp = fromDapp,
            webRequestId = webRequestId, webMethod = webMethod, batch = batch, batchIndex = index,
            signedSoFar = signedSoFar, simLines = sim, sendAfterSign = sendAfterSign, afterSend = afterSend)
    }

    /** Resolve a versioned message's address-table lookups to (key, owner, data) by reading each table once. */
    internal suspend fun fetchAlts(tx: String): List<AltAccount> = rpc.lookupAlts(tx)

    /**
     * Check that the RPC's genesis hash belongs to the cluster shown on screen; on a mismatch,
     * flag it and throw.
     */
    internal suspend fun ensureCluster() {
        // The genesis hash is fetched on IO and classified by core. A mismatch sets the flag
        // before throwing, so signing stays refused afterwards.
        val genesis = withContext(Dispatchers.IO) { rpc.getGenesisHash() }
        val actual = classifyGenesis(genesis)
        if (actual != cluster) {
            clusterMismatch = true
            error("Refusing to continue: the app is showing $cluster but the RPC is $actual.")
        }
    }

    /**
     * Asks OriginPolicy with true as its second argument and accepts only Allow.
     */
    private fun originAllowed(origin: String): Boolean =
        OriginPolicy.decide(origin, true) == OriginPolicy.Decision.Allow

    /** Wrap the vault JSON with the keystore, write it out and keep the plaintext in memory. */
    private suspend fun persist(json: String) {
        // The plaintext in memory changes only after the write, so a failed write keeps the
        // previous vault.
        val wrapped = withContext(Dispatchers.IO) { keystore.wrap(json.toByteArray(Charsets.UTF_8)) }
        keystore.writeWrapped(wrapped)
        vaultJson = json
    }

    /** Refresh everything that does not need the password. */
    @Throws(CoreException::class)
    private fun loadPublic() {
        val json = vaultJson ?: return
        // Without a vault it returns early. Otherwise the active account supplies the address,
        // then the first account, then "".
        accounts = listAccounts(json)
        address = (accounts.firstOrNull { it.active } ?: accounts.firstOrNull())?.address ?: ""
        // Remember the receive address so it is available without an open session.
        if (address.isNotBlank()) settings.publicAddress = address
    }

    /** Fetches the mint's rating and hands the decision to AlertLogic. */
    internal fun scoreFor(mint: String): String? {
        // A failed or non-numeric rating passes null as the score. The two mints named by the
        // constants count as known.
        val known = mint == WSOL || mint == USDC
        val score = runCatching { VibeNet.rating(mint)?.score?.toIntOrNull() }.getOrNull()
        return AlertLogic.scoreWarning(score, known)
    }

    private fun lockSession() {
        // Runs even when no session is open. Marking the wallet locked and closing the send sheet
        // and menu happen either way.
        session?.lock()
        session?.close()
        session = null
        sessionLocked = true
        sendOpen = false
        menuOpen = false
    }

    /** Reject anything still waiting for an answer. */
    private fun dropPending(reason: String) {
        // Both requests are cleared before answering, so an answer that re-enters the model sees
        // no pending request.
        val id = approval?.webRequestId
        approval = null
        if (id != null) webResponder?.invoke(id, false, reason)
        val connect = connectRequest
        connectRequest = null
        connectOrigin = null
        if (connect != null) webResponder?.invoke(connect, false, reason)
    }

    fun loadWordList() {
        // A failed load leaves the list empty, so a later call tries again.
        if (wordList.isNotEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            val words = runCatching { englishWords() }.getOrDefault(emptyList())
            withContext(Dispatchers.Main) { WalletModelLoadWordList(this@WalletModel, words)() }
        }
    }

    /** Preview a restore by deriving the address and reading its balance. */
    fun previewRestore(phrase: String, passphrase: String, path: String) {
        // All work runs on IO, and runPreviewRestore fills the restore fields.
        viewModelScope.launch(Dispatchers.IO) { runPreviewRestore(this@WalletModel, phrase, passphrase, path) }
    }

    /** Write the restored vault, unlock it, and offer fingerprint unlock if none is enrolled. */
    fun restoreFromPhrase(phrase: String, password: String, passphrase: String, path: String) {
        // Shares the unlocking guard with submitUnlock, so the two cannot overlap.
        if (password.length < 8) return run { message = "E-EMPTY \u00b7 password needs 8 characters" }
        if (unlocking) return
        unlocking = true
        viewModelScope.launch {
            busy = true
            try {
                // Snapshot the current vault first; the old files are kept.
                val backup = withContext(Dispatchers.IO) { archiveKeystoreBackup() }
                val json = withContext(Dispatchers.IO) {
                    restoreFromPhraseJson(phrase, password, passphrase, path)
                }
                persist(json)
                // The session opens from the JSON just persisted, so memory and disk hold the same
                // vault.
                val opened = withContext(Dispatchers.IO) { restoreFromPhraseUnlock(json, password) }
                session = opened
                sessionLocked = false
                draftPhrase = null
                loadPublic()
                noteSuccess()
                restoreBackup = "vault-backups/${backup.name}"
                if (!biometricSecret.enrolled()) fingerprintOffer = password
                restoreDone = true
                message = null
                SecureLog.log("vault", "restored from phrase into a new wrap; old files kept")
            } catch (e: Exception) {
                // The failure text is built from the error and the password length, not the
                // password.
                message = UnlockErrors.format(coreMessage(e), password.length)
            } finally {
                busy = false
                unlocking = false
            }
        }
    }

    fun clearRestorePreview() {
        // Resets every restore preview field.
        restoreAddress = ""; restoreSol = null; restoreNote = null; restoreDone = false
        restoreBackup = ""
    }
    fun finishRestore() { clearRestorePreview(); menuOpen = false; openHome() }

    private fun noteFailure(detail: String) {
        // Records the failure in the stored rate limit and shows the detail both in the prompt and
        // in the banner.
        val limit = settings.rateLimit(); limit.onFailure(System.currentTimeMillis()); settings.saveRateLimit(limit)
        rateHint = detail; message = detail
        SecureLog.log("lock", "password rejected")
    }
    private fun noteSuccess() {
        // Resets the stored rate limit and clears the hint.
        val limit = settings.rateLimit(); limit.onSuccess(); settings.saveRateLimit(limit)
        rateHint = ""
    }

    fun dismissBackupNudge() { settings.backupNudgeDismissed = true; backupNudge = false }
    /** Verifying the backup goes through a password unlock. */
    fun startBackupVerify() {
        // The purpose is Unlock, so submitUnlock opens a session and then sees backupVerify.
        backupVerify = true
        passwordPurpose = PasswordPurpose.Unlock
        screen = Screen.Password
    }
    fun dismissTxTrack() { txTrack = null }

    /** Show the submitted transaction as pending, then update it with the status from the cluster. */
    internal fun watchSignature(signature: String) {
        // Shows the pending state first, so there is feedback before the status check returns.
        txTrack = Polish.TxTrack(signature, "pending", "Submitted. Waiting for the cluster.")
        viewModelScope.launch {
            // Any stage other than confirmed or failed is shown as still pending.
            val (stage, reason) = withContext(Dispatchers.IO) { watchSignatureStatusOrPending(this@WalletModel, signature) }
            txTrack = when (stage) {
                "confirmed" -> Polish.TxTrack(signature, "confirmed", "Confirmed on the cluster.")
                "failed" -> Polish.TxTrack(signature, "failed", Polish.txReason(reason))
                else -> Polish.TxTrack(signature, "pending", "Still pending. History will catch up when the cluster does.")
            }
        }
    }

    /** Decide whether to nudge: fetch the SOL price (best-effort), then ask core. */
    internal fun considerBackupNudge(lamports: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            // A balance that *grew* since last check = you received a payment.
            val price = runCatching { fetchSolUsd() }.getOrNull()
            val previous = settings.lastLamports
            val received = previous > 0L && lamports > previous
            if (lamports > 0) settings.lastLamports = lamports

            val balUsd = price?.let { lamports / Solana.LAMPORTS_PER_SOL.toDouble() * it }
            val should =
                Polish.shouldNudgeBackup(
                    settings.backupConfirmed,
                    settings.backupNudgeDismissed,
                    balUsd,
                    received,
                )
            withContext(Dispatchers.Main) { WalletModelConsiderBackupNudge(this@WalletModel, should)() }
        }
    }

    /** Look up a remote update; if one is offered, surface it. */
    suspend fun checkForUpdate() {
        // A null result leaves any earlier offer in place.
        val remote = withContext(Dispatchers.IO) { WalletModelCheckForUpdateRemote()() } ?: return
        updateOffer = remote
    }

    /** Reload balance, tokens and activity for the active address. */
    fun refresh() {
        if (address.isBlank()) return
        // Balance errors land in balanceError, not the banner.
        viewModelScope.launch {
            refreshing = true
            try {
                refreshWallet(this@WalletModel, address)
            } catch (e: Exception) { balanceError = coreMessage(e) } finally { refreshing = false }
        }
    }

    /** Opens the swap screen buying [mint] with the default amount, then adds its Vibe Check line. */
    fun openBuy(mint: String, symbol: String) {
        tradeSide = "buy"
        swapOutputMint = mint
        swapOutputSymbol = symbol
        pendingBuyAmount = BuyFlow.amount(settings.defaultBuySol)
        buyScoreLine = null
        // The ticket is taken before the rating fetch, so the check after it can tell whether a
        // newer buy opened.
        val ticket = ++buyTicket
        screen = Screen.Swap
        viewModelScope.launch {
            val rating = withContext(Dispatchers.IO) { fetchRating(mint) }
            // A buy opened since then keeps its own line.
            if (buyTicket == ticket) buyScoreLine = BuyFlow.scoreLine(rating?.grade, rating?.score)
        }
    }

    /** Quotes the open buy through Jupiter and reviews the swap transaction it returns. */
    fun reviewBuy() {
        viewModelScope.launch {
            busy = true
            try {
                // Quotes selling pendingBuyAmount SOL for the chosen mint and builds the swap for
                // the active address. It is reviewed like any swap, and after sending, the swap is
                // recorded in PnlBook.
                val out = VibeNet.Pick(swapOutputMint, swapOutputSymbol, swapOutputSymbol, 6)
                val sol = pendingBuyAmount
                val quote = withContext(Dispatchers.IO) { VibeNet.quote(VibeNet.Pick(VibeNet.SOL, "SOL", "Solana", 9), out, sol, 100) }
                val tx = withContext(Dispatchers.IO) { VibeNet.swapTransaction(quote, address) }
                reviewSwapTransaction(tx) { PnlBook(getApplication()).rememberSwap(out.mint, quote, sol.toDouble()) }
            } catch (e: Exception) { message = coreMessage(e) } finally { busy = false }
        }
    }

    /** Opens the coin's sell page; the swap it hands back is reviewed as a sell. */
    fun openSell(mint: String, symbol: String) {
        // Marks the side as a sell before opening the sell page.
        tradeSide = "sell"
        openWeb(PriceTarget.sellPage(mint))
    }

    fun openToken(mint: String, from: Screen) {
        // Records where back() returns from the token screen.
        selectedMint = mint
        tokenFrom = from
        screen = Screen.Token
    }

    fun openExplorer(signature: String) { openWeb(TxLog.explorer(signature)) }

    /** Opens a news item as an article; its coin, if any, links to the token page. */
    fun openArticle(item: VibeNet.NewsItem) {
        articleTitle = item.title; articleBody = item.body; articleMint = item.mint
        // Keeps the item's mint, so the article can link to its token.
        screen = Screen.Article
    }

    /** A horizontal swipe: -1 goes back, +1 moves to the next of the five tabs. */
    fun swipeScreen(direction: Int) {
        if (direction < 0) { back(); return }
        // Worked example: on the third tab a forward swipe opens the fourth. On the last tab, or
        // on any screen that is not a tab, nothing happens.
        val i = VibeShell.tabs.indexOf(screen)
        if (i >= 0 && i + 1 < VibeShell.tabs.size) screen = VibeShell.tabs[i + 1]
    }

    val scope: CoroutineScope get() = viewModelScope

    /** Every address the vault holds, for push enrolment. */
    val allAddressList: List<String> get() = accounts.map { it.address }

    fun enrollAddress() {
        // Enrols the active address only, and only when one exists.
        if (address.isBlank()) return
        VibePushHost.enrollAllAddresses(getApplication(), listOf(address), allowMint = true)
    }

    /** Puts a stored auto-exit target back on the mint's alert when the alert has none. */
    fun restoreAutoExit(mint: String, target: Double) {
        viewModelScope.launch {
            // A stored target is put back only when the alert has none, and the list is then
            // reread.
            val current = currentAlert(mint, "")
            if (current.target == null) { saveExitAlert(current.copy(target = target)); refreshAlerts() }
        }
    }

    /** The default one-tap buy in lamports. */
    val defaultBuyLamports: Long get() = parseTokenAmount(BuyFlow.amount(settings.defaultBuySol), 9)
}

/** SOL's USD price from the public price endpoint (raw HTTP fetch). */
fun fetchSolUsd(): Double? {
    // Each timeout is 8000 ms. Network and parse errors are thrown to the caller, which
    // considerBackupNudge wraps in runCatching.
    val conn = (URL("https://wallet-data.example/data/prices.json").openConnection() as HttpURLConnection).apply {
        connectTimeout = 8000
        readTimeout = 8000
        setRequestProperty("Accept", "application/json")
    }
    val body = conn.inputStream.bufferedReader().use { it.readText() }
    val prices = SignalSync.prices(body)
    // Uses the SOL entry, else the entry under the WSOL mint, else null.
    return prices["SOL"] ?: prices[WalletModel.WSOL]
}
