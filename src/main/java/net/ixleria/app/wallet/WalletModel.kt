package net.ixleria.app.wallet

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import java.math.BigDecimal
import net.ixleria.core.CoreException
import net.ixleria.core.Session

/**
 * Everything the screens read is held in Compose state so that reassigning it recomposes. As an
 * AndroidViewModel it outlives configuration changes and holds the Application, not an Activity.
 */
class WalletModel(application: Application) : AndroidViewModel(application) {

    /**
     * parseTokenAmount turns "1.5" with 9 decimals into 1500000000. Zero or negative input fails
     * the check with IllegalStateException. Malformed text throws NumberFormatException. More
     * fraction digits than decimals makes toBigIntegerExact throw ArithmeticException instead of
     * rounding.
     */
    companion object {
        /**
         * Refused errors carry a reason meant for display, so it is shown as is; any other error
         * falls back to its own message, and to a fixed text when that is null.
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
                .toLong()
    }

    internal val keystore = KeystoreVault(application)
    private val settings = AppSettings(application)
    private val biometricSecret = BiometricSecret(application)
    internal val rpc = SolanaRpc()

    /**
     * These are plain fields rather than Compose state, so changing them never triggers
     * recomposition. Anything drawn on screen belongs in the mutableStateOf block below.
     */
    internal var session: Session? = null
    internal var accountNonce: String? = null
    private var vaultJson: String? = null
    private var webResponder: ((String, Boolean, String?) -> Unit)? = null
    private var pendingSwapMint: String? = null
    private var scanRequest: String? = null
    private var afterUnlock: (() -> Unit)? = null
    private var unlocking = false
    /**
     * The model starts on Screen.Boot with busy set, before any stored data has been read.
     */
    private var screen by mutableStateOf<Screen>(Screen.Boot)
    private var busy by mutableStateOf(true)
    private var message by mutableStateOf<Pair<Boolean, String>?>(null)
    private var cluster by mutableStateOf(Cluster.System)
    private var clusterMismatch by mutableStateOf(false)
    private var address by mutableStateOf<String?>(null)
    private var accounts by mutableStateOf<List<Account>>(emptyList())
    private var balanceText by mutableStateOf<String?>(null)
    private var balanceFromCache by mutableStateOf(false)
    private var balanceError by mutableStateOf<String?>(null)
    private var tokens by mutableStateOf<List<Token>>(emptyList())
    private var activity by mutableStateOf<List<Activity.Entry>>(emptyList())
    private var refreshing by mutableStateOf(false)
    private var draftPhrase by mutableStateOf<String?>(null)
    /**
     * Both lists always hold three entries. They are immutable, and Compose only notices
     * reassignment, so an update must assign a new list rather than change one in place.
     */
    private var confirmSlots by mutableStateOf(listOf(0, 0, 0))
    private var checklist by mutableStateOf(listOf(false, false, false))
    private var sessionLocked by mutableStateOf(false)
    private var approval by mutableStateOf<Approval?>(null)
    private var connectOrigin by mutableStateOf<String?>(null)
    private var connectRequest by mutableStateOf<String?>(null)
    private var connectName by mutableStateOf("")
    private var connectIcon by mutableStateOf<String?>(null)
    private var connectUnverified by mutableStateOf<String?>(null)
    private var webStartUrl by mutableStateOf<String?>(null)
    private var webGeneration by mutableStateOf(0)
    private var autoConnectOn by mutableStateOf(false)
    private var signInAuto by mutableStateOf(false)
    private var scoreWarning by mutableStateOf<ScoreWarning?>(null)
    private var coachOpen by mutableStateOf(false)
    private var coachStep by mutableStateOf(0)
    private var biometricSign by mutableStateOf(false)
    /**
     * Auto-lock defaults to five minutes.
     */
    private var autoLockChoice by mutableStateOf(AutoLock.fromMinutes(5))
    private var xRetryUrl by mutableStateOf<String?>(null)
    private var webAtTop by mutableStateOf(true)
    private var payAmount by mutableStateOf(0L)
    private var payToken by mutableStateOf<String?>(null)
    private var payMemo by mutableStateOf<String?>(null)
    private var pendingPay by mutableStateOf<PendingTransfer?>(null)
    private var dcaMint by mutableStateOf("")
    private var dcaSymbol by mutableStateOf<String?>(null)
    private var offline by mutableStateOf(false)
    private var focusedCall by mutableStateOf(false)
    private var webLoading by mutableStateOf(0)
    private var webError by mutableStateOf(false)
    private var webCanGoBack by mutableStateOf(false)
    private var pendingRoute by mutableStateOf<String?>(null)
    private var passwordPurpose by mutableStateOf(PasswordPurpose.Unlock)
    private var sendOpen by mutableStateOf(false)
    private var reclaimNote by mutableStateOf<String?>(null)
    private var reclaimRows by mutableStateOf<List<ReclaimableAccount>>(emptyList())
    private var revealedPhrase by mutableStateOf<String?>(null)
    private var webTarget by mutableStateOf(WebTarget())
    private var selectedMint by mutableStateOf<String?>(null)
    private var tokenFrom by mutableStateOf<String?>(null)
    private var swapOutputMint by mutableStateOf<String?>(null)
    private var swapOutputSymbol by mutableStateOf<String?>(null)
    private var pendingBuyAmount by mutableStateOf(50_000_000L)
    private var buyScoreLine by mutableStateOf<String?>(null)
    private var buyTicket by mutableStateOf<String?>(null)
    private var tradeSide by mutableStateOf(TradeSide.Buy)
    private var explorerQuery by mutableStateOf("")
    /**
     * This is public with a public setter, so the UI may toggle it directly without going through
     * a method here.
     */
    var menuOpen by mutableStateOf(false)
    private var searchOpen by mutableStateOf(false)
    private var articleTitle by mutableStateOf<String?>(null)
    private var articleBody by mutableStateOf<String?>(null)
    private var articleMint by mutableStateOf<String?>(null)
    /**
     * This is also publicly settable. It holds the raw lamport count, while balanceText holds the
     * formatted value.
     */
    var balanceLamports by mutableStateOf(0L)
    private var hideBalance by mutableStateOf(false)
    private var look by mutableStateOf<Look?>(null)
    private var followSystem by mutableStateOf(true)
    private var fingerprintOffer by mutableStateOf(false)
    private var pendingRecipient by mutableStateOf<String?>(null)
    private var pendingSendAmount by mutableStateOf<String?>(null)
    private var pendingSendMint by mutableStateOf<String?>(null)
    private var gallery by mutableStateOf<List<Look>>(emptyList())
    private var themeOffline by mutableStateOf(false)
    private var themeLoading by mutableStateOf(false)
    private var themeBusy by mutableStateOf(false)
    private var themeNote by mutableStateOf<String?>(null)
    private var themePush by mutableStateOf<Look?>(null)
    private var accountPush by mutableStateOf<Account?>(null)
    /**
     * A null value here and in the row lists below differs from an empty list: an empty list means
     * the rows were loaded and there were none.
     */
    private var connectedSites by mutableStateOf<List<String>?>(null)
    private var suppressAutoLock by mutableStateOf(false)
    private var lastInteraction by mutableStateOf(0L)

    private var askPush by mutableStateOf(true)

    private var siteRows by mutableStateOf<List<SiteGrant>?>(null)
    private var contactRows by mutableStateOf<List<Contact>?>(null)
    private var txRows by mutableStateOf<List<TxRecord>?>(null)
    private var pnlRows by mutableStateOf<List<PnlRow>>(emptyList())
    private var pnlDaily by mutableStateOf<List<Long>>(emptyList())
    private var linkedWalletCount by mutableStateOf(0)

    private var checkQuery by mutableStateOf("")
    private var checkTitle by mutableStateOf<String?>(null)
    private var checkBody by mutableStateOf<String?>(null)
    private var checkScore by mutableStateOf<Int?>(null)
    private var checkWarn by mutableStateOf(false)
    private var checkMint by mutableStateOf<String?>(null)
    private var wordList by mutableStateOf<List<String>>(emptyList())
    private var restoreAddress by mutableStateOf<String?>(null)
    private var restoreSol by mutableStateOf<String?>(null)
    private var restoreNote by mutableStateOf<String?>(null)
    private var restoreDone by mutableStateOf(false)
    private var restoreBackup by mutableStateOf<String?>(null)
    private var themesReturn by mutableStateOf<Screen?>(null)
    private var helpReturn by mutableStateOf<Screen?>(null)
    private var tipsSeen by mutableStateOf(false)
    private var dustUsd by mutableStateOf(0.0)
    private var showPnl by mutableStateOf(true)
    private var dustOff by mutableStateOf(false)
    private var showUnverified by mutableStateOf(false)
    private var moodDismissed by mutableStateOf(false)
    private var watchlist by mutableStateOf<List<String>>(emptyList())
    private var hiddenMints by mutableStateOf<Set<String>>(emptySet())
    private var reportedMints by mutableStateOf<Set<String>>(emptySet())
    private var addressBook by mutableStateOf<List<Contact>>(emptyList())
    private var recentSearches by mutableStateOf<List<String>>(emptyList())
    private var fingerprintPassword by mutableStateOf<String?>(null)
    private var backupNudge by mutableStateOf(false)
    private var backupVerify by mutableStateOf(false)
    private var txTrack by mutableStateOf<String?>(null)
    private var updateOffer by mutableStateOf<String?>(null)
    private var changelogOpen by mutableStateOf(false)
    private var updateOpen by mutableStateOf(false)
    private var pendingUpdate by mutableStateOf<String?>(null)
    private var rateHint by mutableStateOf(false)
    private var alerts by mutableStateOf<List<String>>(emptyList())
}
