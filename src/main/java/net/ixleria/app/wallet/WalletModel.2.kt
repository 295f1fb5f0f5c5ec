package net.ixleria.app.wallet

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.lifecycle.AndroidViewModel
import net.ixleria.app.ui.VibeLook
import net.ixleria.core.AccountSummary

/**
 * Holds the wallet's UI state. Each public property reads and writes a private Compose
 * MutableState, so any composable that reads it recomposes when the value changes. Every backing
 * state is lateinit, so each one must be assigned before its property is first read or written;
 * otherwise Kotlin throws UninitializedPropertyAccessException. As an AndroidViewModel, this
 * object outlives configuration changes such as rotation, so the state survives them.
 */
class WalletModel(application: Application) : AndroidViewModel(application) {
    /**
     * Readable from outside, but only this class can assign it. Reading it before that assignment
     * throws.
     */
    lateinit var settings: AppSettings
        private set

    /**
     * Same rule as settings: only this class assigns it, and reading it before then throws.
     */
    lateinit var biometricSecret: BiometricSecret
        private set

    /**
     * A plain field with no MutableState behind it, so changing it never triggers recomposition. A
     * composable that reads it sees the new value only when something else redraws it.
     */
    var pendingSwapMint: String? = null

    private lateinit var screenState: MutableState<Screen>

    /**
     * The setter changes the value inside the existing holder and never replaces the holder.
     * Composables that read this property keep observing the same state object across changes.
     */
    var screen: Screen
        get() = screenState.value
        set(value) {
            screenState.value = value
        }

    private lateinit var busyState: MutableState<Boolean>

    var busy: Boolean
        get() = busyState.value
        set(value) {
            busyState.value = value
        }

    private lateinit var messageState: MutableState<String?>

    var message: String?
        get() = messageState.value
        set(value) {
            messageState.value = value
        }

    private lateinit var clusterState: MutableState<String>

    var cluster: String
        get() = clusterState.value
        set(value) {
            clusterState.value = value
        }

    private lateinit var clusterMismatchState: MutableState<Boolean>

    var clusterMismatch: Boolean
        get() = clusterMismatchState.value
        set(value) {
            clusterMismatchState.value = value
        }

    private lateinit var addressState: MutableState<String>

    var address: String
        get() = addressState.value
        set(value) {
            addressState.value = value
        }

    /** Every account, in order. */
    private lateinit var accountsState: MutableState<List<AccountSummary>>

    /**
     * The type is a read-only List, so the only way to change what the UI shows is to assign a new
     * list through this setter.
     */
    var accounts: List<AccountSummary>
        get() = accountsState.value
        set(value) {
            accountsState.value = value
        }

    private lateinit var balanceTextState: MutableState<String>

    var balanceText: String
        get() = balanceTextState.value
        set(value) {
            balanceTextState.value = value
        }

    /** Whether [balanceText] shows the last balance we saw rather than a fresh one. */
    private lateinit var balanceFromCacheState: MutableState<Boolean>

    /**
     * Read this together with balanceText. The text alone does not say whether it is fresh or
     * cached.
     */
    var balanceFromCache: Boolean
        get() = balanceFromCacheState.value
        set(value) {
            balanceFromCacheState.value = value
        }

    private lateinit var balanceErrorState: MutableState<String?>

    var balanceError: String?
        get() = balanceErrorState.value
        set(value) {
            balanceErrorState.value = value
        }

    private lateinit var tokensState: MutableState<List<SolanaRpc.TokenRow>>

    var tokens: List<SolanaRpc.TokenRow>
        get() = tokensState.value
        set(value) {
            tokensState.value = value
        }

    private lateinit var activityState: MutableState<List<SolanaRpc.ActivityRow>>

    var activity: List<SolanaRpc.ActivityRow>
        get() = activityState.value
        set(value) {
            activityState.value = value
        }

    private lateinit var refreshingState: MutableState<Boolean>

    var refreshing: Boolean
        get() = refreshingState.value
        set(value) {
            refreshingState.value = value
        }

    /** Phrase waiting for mnemonic confirmation before it is kept. */
    private lateinit var draftPhraseState: MutableState<String?>

    /**
     * Null when no phrase is waiting for confirmation.
     */
    var draftPhrase: String?
        get() = draftPhraseState.value
        set(value) {
            draftPhraseState.value = value
        }

    /** The word positions the confirmation challenges. */
    private lateinit var confirmSlotsState: MutableState<List<Int>>

    var confirmSlots: List<Int>
        get() = confirmSlotsState.value
        set(value) {
            confirmSlotsState.value = value
        }

    private lateinit var checklistState: MutableState<Set<String>>

    /**
     * Because this is a Set, adding an item that is already present leaves the checklist
     * unchanged. Like the lists, it changes only when a new set is assigned.
     */
    var checklist: Set<String>
        get() = checklistState.value
        set(value) {
            checklistState.value = value
        }

    private lateinit var sessionLockedState: MutableState<Boolean>

    var sessionLocked: Boolean
        get() = sessionLockedState.value
        set(value) {
            sessionLockedState.value = value
        }

    /** A request awaiting the user's decision. */
    private lateinit var approvalState: MutableState<Approval?>

    /**
     * Null when no request is waiting for a decision.
     */
    var approval: Approval?
        get() = approvalState.value
        set(value) {
            approvalState.value = value
        }

    /** The origin behind the pending connect prompt. */
    private lateinit var connectOriginState: MutableState<String?>

    /**
     * Null when no connect prompt is pending.
     */
    var connectOrigin: String?
        get() = connectOriginState.value
        set(value) {
            connectOriginState.value = value
        }

    private lateinit var connectRequestState: MutableState<String?>

    var connectRequest: String?
        get() = connectRequestState.value
        set(value) {
            connectRequestState.value = value
        }

    private lateinit var connectNameState: MutableState<String?>

    var connectName: String?
        get() = connectNameState.value
        set(value) {
            connectNameState.value = value
        }

    private lateinit var connectIconState: MutableState<String?>

    var connectIcon: String?
        get() = connectIconState.value
        set(value) {
            connectIconState.value = value
        }

    private lateinit var connectUnverifiedState: MutableState<Boolean>

    var connectUnverified: Boolean
        get() = connectUnverifiedState.value
        set(value) {
            connectUnverifiedState.value = value
        }

    private lateinit var webStartUrlState: MutableState<String?>

    var webStartUrl: String?
        get() = webStartUrlState.value
        set(value) {
            webStartUrlState.value = value
        }

    private lateinit var webGenerationState: MutableState<Int>

    var webGeneration: Int
        get() = webGenerationState.value
        set(value) {
            webGenerationState.value = value
        }

    private lateinit var autoConnectOnState: MutableState<Boolean>

    var autoConnectOn: Boolean
        get() = autoConnectOnState.value
        set(value) {
            autoConnectOnState.value = value
        }

    private lateinit var signInAutoState: MutableState<Boolean>

    var signInAuto: Boolean
        get() = signInAutoState.value
        set(value) {
            signInAutoState.value = value
        }

    private lateinit var scoreWarningState: MutableState<String?>

    var scoreWarning: String?
        get() = scoreWarningState.value
        set(value) {
            scoreWarningState.value = value
        }

    private lateinit var coachOpenState: MutableState<Boolean>

    var coachOpen: Boolean
        get() = coachOpenState.value
        set(value) {
            coachOpenState.value = value
        }

    private lateinit var coachStepState: MutableState<Int>

    var coachStep: Int
        get() = coachStepState.value
        set(value) {
            coachStepState.value = value
        }

    /** Sign with the fingerprint instead of typing the password each time. */
    private lateinit var biometricSignState: MutableState<Boolean>

    var biometricSign: Boolean
        get() = biometricSignState.value
        set(value) {
            biometricSignState.value = value
        }

    private lateinit var autoLockChoiceState: MutableState<Long>

    var autoLockChoice: Long
        get() = autoLockChoiceState.value
        set(value) {
            autoLockChoiceState.value = value
        }

    private lateinit var xRetryUrlState: MutableState<String?>

    var xRetryUrl: String?
        get() = xRetryUrlState.value
        set(value) {
            xRetryUrlState.value = value
        }

    private lateinit var webAtTopState: MutableState<Boolean>

    var webAtTop: Boolean
        get() = webAtTopState.value
        set(value) {
            webAtTopState.value = value
        }

    private lateinit var payAmountState: MutableState<String>

    var payAmount: String
        get() = payAmountState.value
        set(value) {
            payAmountState.value = value
        }

    private lateinit var payTokenState: MutableState<String>

    var payToken: String
        get() = payTokenState.value
        set(value) {
            payTokenState.value = value
        }

    private lateinit var payMemoState: MutableState<String>

    var payMemo: String
        get() = payMemoState.value
        set(value) {
            payMemoState.value = value
        }

    private lateinit var pendingPayState: MutableState<PayLinks.Request?>

    var pendingPay: PayLinks.Request?
        get() = pendingPayState.value
        set(value) {
            pendingPayState.value = value
        }

    /** What the DCA form is pointing at. */
    private lateinit var dcaMintState: MutableState<String>

    var dcaMint: String
        get() = dcaMintState.value
        set(value) {
            dcaMintState.value = value
        }

    private lateinit var dcaSymbolState: MutableState<String>

    var dcaSymbol: String
        get() = dcaSymbolState.value
        set(value) {
            dcaSymbolState.value = value
        }

    private lateinit var offlineState: MutableState<Boolean>

    var offline: Boolean
        get() = offlineState.value
        set(value) {
            offlineState.value = value
        }

    private lateinit var focusedCallState: MutableState<String>

    var focusedCall: String
        get() = focusedCallState.value
        set(value) {
            focusedCallState.value = value
        }

    private lateinit var webLoadingState: MutableState<Boolean>

    var webLoading: Boolean
        get() = webLoadingState.value
        set(value) {
            webLoadingState.value = value
        }

    private lateinit var webErrorState: MutableState<String?>

    var webError: String?
        get() = webErrorState.value
        set(value) {
            webErrorState.value = value
        }

    private lateinit var webCanGoBackState: MutableState<Boolean>

    var webCanGoBack: Boolean
        get() = webCanGoBackState.value
        set(value) {
            webCanGoBackState.value = value
        }

    private lateinit var pendingRouteState: MutableState<AppRoutes.Route?>

    var pendingRoute: AppRoutes.Route?
        get() = pendingRouteState.value
        set(value) {
            pendingRouteState.value = value
        }

    /** What the password prompt is unlocking. */
    private lateinit var passwordPurposeState: MutableState<PasswordPurpose>

    var passwordPurpose: PasswordPurpose
        get() = passwordPurposeState.value
        set(value) {
            passwordPurposeState.value = value
        }

    private lateinit var sendOpenState: MutableState<Boolean>

    var sendOpen: Boolean
        get() = sendOpenState.value
        set(value) {
            sendOpenState.value = value
        }

    private lateinit var reclaimNoteState: MutableState<String?>

    var reclaimNote: String?
        get() = reclaimNoteState.value
        set(value) {
            reclaimNoteState.value = value
        }

    private lateinit var reclaimRowsState: MutableState<List<SolanaRpc.TokenRow>>

    var reclaimRows: List<SolanaRpc.TokenRow>
        get() = reclaimRowsState.value
        set(value) {
            reclaimRowsState.value = value
        }

    private lateinit var revealedPhraseState: MutableState<String?>

    var revealedPhrase: String?
        get() = revealedPhraseState.value
        set(value) {
            revealedPhraseState.value = value
        }

    private lateinit var webTargetState: MutableState<WebTarget>

    var webTarget: WebTarget
        get() = webTargetState.value
        set(value) {
            webTargetState.value = value
        }

    private lateinit var selectedMintState: MutableState<String>

    var selectedMint: String
        get() = selectedMintState.value
        set(value) {
            selectedMintState.value = value
        }

    private lateinit var tokenFromState: MutableState<Screen>

    var tokenFrom: Screen
        get() = tokenFromState.value
        set(value) {
            tokenFromState.value = value
        }

    private lateinit var swapOutputMintState: MutableState<String>

    var swapOutputMint: String
        get() = swapOutputMintState.value
        set(value) {
            swapOutputMintState.value = value
        }

    private lateinit var swapOutputSymbolState: MutableState<String>

    var swapOutputSymbol: String
        get() = swapOutputSymbolState.value
        set(value) {
            swapOutputSymbolState.value = value
        }

    private lateinit var pendingBuyAmountState: MutableState<String>

    var pendingBuyAmount: String
        get() = pendingBuyAmountState.value
        set(value) {
            pendingBuyAmountState.value = value
        }

    private lateinit var buyScoreLineState: MutableState<String?>

    var buyScoreLine: String?
        get() = buyScoreLineState.value
        set(value) {
            buyScoreLineState.value = value
        }

    private lateinit var buyTicketState: MutableState<Int>

    var buyTicket: Int
        get() = buyTicketState.value
        set(value) {
            buyTicketState.value = value
        }

    private lateinit var tradeSideState: MutableState<String>

    var tradeSide: String
        get() = tradeSideState.value
        set(value) {
            tradeSideState.value = value
        }

    private lateinit var explorerQueryState: MutableState<String>

    var explorerQuery: String
        get() = explorerQueryState.value
        set(value) {
            explorerQueryState.value = value
        }

    private lateinit var menuOpenState: MutableState<Boolean>

    var menuOpen: Boolean
        get() = menuOpenState.value
        set(value) {
            menuOpenState.value = value
        }

    private lateinit var searchOpenState: MutableState<Boolean>

    var searchOpen: Boolean
        get() = searchOpenState.value
        set(value) {
            searchOpenState.value = value
        }

    private lateinit var articleTitleState: MutableState<String>

    var articleTitle: String
        get() = articleTitleState.value
        set(value) {
            articleTitleState.value = value
        }

    private lateinit var articleBodyState: MutableState<String>

    var articleBody: String
        get() = articleBodyState.value
        set(value) {
            articleBodyState.value = value
        }

    private lateinit var articleMintState: MutableState<String>

    var articleMint: String
        get() = articleMintState.value
        set(value) {
            articleMintState.value = value
        }

    private lateinit var balanceLamportsState: MutableState<Long>

    /**
     * Stored as a Long because lamports are the smallest SOL unit, with 1 SOL = 1,000,000,000
     * lamports. For example, 2.5 SOL is 2,500,000,000 lamports, which is already above
     * Int.MAX_VALUE (2,147,483,647).
     */
    var balanceLamports: Long
        get() = balanceLamportsState.value
        set(value) {
            balanceLamportsState.value = value
        }

    private lateinit var hideBalanceState: MutableState<Boolean>

    var hideBalance: Boolean
        get() = hideBalanceState.value
        set(value) {
            hideBalanceState.value = value
        }

    private lateinit var lookState: MutableState<VibeLook>

    var look: VibeLook
        get() = lookState.value
        set(value) {
            lookState.value = value
        }

    private lateinit var followSystemState: MutableState<Boolean>

    /**
     * Exposed as a val with no setter, so only code inside this class can change
     * followSystemState.
     */
    val followSystem: Boolean
        get() = followSystemState.value
}
