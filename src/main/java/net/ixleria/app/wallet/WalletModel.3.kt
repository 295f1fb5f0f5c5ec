package net.ixleria.app.wallet

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.lifecycle.AndroidViewModel

class WalletModel(application: Application) : AndroidViewModel(application) {
    // ---- vault state --------------------------------------------------

    private var vaultJson: String? = null

    /**
     * Reading any lateinit field here before it is assigned throws
     * UninitializedPropertyAccessException, so every state must be set before the model is first
     * used.
     */
    private lateinit var settings: AppSettings
    private lateinit var biometricSecret: BiometricSecret
    private lateinit var followSystemState: MutableState<Boolean>

    fun setFollowSystem(v: Boolean) { followSystemState.value = v }
    private lateinit var fingerprintOfferState: MutableState<String?>
    /**
     * Each public var below reads and writes a MutableState, so a Compose reader of the property
     * recomposes when it changes.
     */
    var fingerprintOffer: String?
        get() = fingerprintOfferState.value
        set(value) { fingerprintOfferState.value = value }

    private lateinit var pendingRecipientState: MutableState<String>
    var pendingRecipient: String
        get() = pendingRecipientState.value
        set(value) { pendingRecipientState.value = value }

    private lateinit var pendingSendAmountState: MutableState<String>
    var pendingSendAmount: String
        get() = pendingSendAmountState.value
        set(value) { pendingSendAmountState.value = value }

    private lateinit var pendingSendMintState: MutableState<String>
    var pendingSendMint: String
        get() = pendingSendMintState.value
        set(value) { pendingSendMintState.value = value }

    private lateinit var galleryState: MutableState<List<GalleryPack>>
    var gallery: List<GalleryPack>
        get() = galleryState.value
        set(value) { galleryState.value = value }

    private lateinit var themeOfflineState: MutableState<Boolean>
    var themeOffline: Boolean
        get() = themeOfflineState.value
        set(value) { themeOfflineState.value = value }

    private lateinit var themeLoadingState: MutableState<Boolean>
    var themeLoading: Boolean
        get() = themeLoadingState.value
        set(value) { themeLoadingState.value = value }

    private lateinit var themeBusyState: MutableState<Boolean>
    var themeBusy: Boolean
        get() = themeBusyState.value
        set(value) { themeBusyState.value = value }

    private lateinit var themeNoteState: MutableState<String?>
    var themeNote: String?
        get() = themeNoteState.value
        set(value) { themeNoteState.value = value }

    private lateinit var themePushState: MutableState<String?>
    var themePush: String?
        get() = themePushState.value
        set(value) { themePushState.value = value }

    private lateinit var accountPushState: MutableState<String?>
    var accountPush: String?
        get() = accountPushState.value
        set(value) { accountPushState.value = value }

    private lateinit var siteRowsState: MutableState<List<SiteSession>>
    var siteRows: List<SiteSession>
        get() = siteRowsState.value
        set(value) { siteRowsState.value = value }

    private lateinit var contactRowsState: MutableState<List<Contact>>
    var contactRows: List<Contact>
        get() = contactRowsState.value
        set(value) { contactRowsState.value = value }

    private lateinit var txRowsState: MutableState<List<TxEntry>>
    var txRows: List<TxEntry>
        get() = txRowsState.value
        set(value) { txRowsState.value = value }

    private lateinit var pnlRowsState: MutableState<List<PnlRow>>
    var pnlRows: List<PnlRow>
        get() = pnlRowsState.value
        set(value) { pnlRowsState.value = value }

    private lateinit var pnlDailyState: MutableState<Double?>
    var pnlDaily: Double?
        get() = pnlDailyState.value
        set(value) { pnlDailyState.value = value }

    private lateinit var linkedWalletCountState: MutableState<Int>
    var linkedWalletCount: Int
        get() = linkedWalletCountState.value
        set(value) { linkedWalletCountState.value = value }

    private lateinit var checkQueryState: MutableState<String>
    var checkQuery: String
        get() = checkQueryState.value
        set(value) { checkQueryState.value = value }

    private lateinit var checkTitleState: MutableState<String>
    var checkTitle: String
        get() = checkTitleState.value
        set(value) { checkTitleState.value = value }

    private lateinit var checkBodyState: MutableState<String>
    var checkBody: String
        get() = checkBodyState.value
        set(value) { checkBodyState.value = value }

    private lateinit var checkScoreState: MutableState<String>
    var checkScore: String
        get() = checkScoreState.value
        set(value) { checkScoreState.value = value }

    private lateinit var checkWarnState: MutableState<String>
    var checkWarn: String
        get() = checkWarnState.value
        set(value) { checkWarnState.value = value }

    private lateinit var checkMintState: MutableState<String>
    var checkMint: String
        get() = checkMintState.value
        set(value) { checkMintState.value = value }

    private lateinit var wordListState: MutableState<List<String>>
    var wordList: List<String>
        get() = wordListState.value
        set(value) { wordListState.value = value }

    private lateinit var restoreAddressState: MutableState<String>
    var restoreAddress: String
        get() = restoreAddressState.value
        set(value) { restoreAddressState.value = value }

    private lateinit var restoreSolState: MutableState<Long?>
    var restoreSol: Long?
        get() = restoreSolState.value
        set(value) { restoreSolState.value = value }

    private lateinit var restoreNoteState: MutableState<String?>
    var restoreNote: String?
        get() = restoreNoteState.value
        set(value) { restoreNoteState.value = value }

    private lateinit var restoreDoneState: MutableState<Boolean>
    var restoreDone: Boolean
        get() = restoreDoneState.value
        set(value) { restoreDoneState.value = value }

    private lateinit var restoreBackupState: MutableState<String>
    var restoreBackup: String
        get() = restoreBackupState.value
        set(value) { restoreBackupState.value = value }

    private lateinit var themesReturnState: MutableState<Screen>
    var themesReturn: Screen
        get() = themesReturnState.value
        set(value) { themesReturnState.value = value }

    private lateinit var helpReturnState: MutableState<Screen>
    var helpReturn: Screen
        get() = helpReturnState.value
        set(value) { helpReturnState.value = value }

    private lateinit var tipsSeenState: MutableState<Set<String>>
    var tipsSeen: Set<String>
        get() = tipsSeenState.value
        set(value) { tipsSeenState.value = value }

    private lateinit var dustUsdState: MutableState<Int>
    var dustUsd: Int
        get() = dustUsdState.value
        set(value) { dustUsdState.value = value }

    private lateinit var showPnlState: MutableState<Boolean>
    var showPnl: Boolean
        get() = showPnlState.value
        set(value) { showPnlState.value = value }

    private lateinit var dustOffState: MutableState<Boolean>
    var dustOff: Boolean
        get() = dustOffState.value
        set(value) { dustOffState.value = value }

    private lateinit var showUnverifiedState: MutableState<Boolean>
    var showUnverified: Boolean
        get() = showUnverifiedState.value
        set(value) { showUnverifiedState.value = value }

    private lateinit var moodDismissedState: MutableState<Boolean>
    var moodDismissed: Boolean
        get() = moodDismissedState.value
        set(value) { moodDismissedState.value = value }

    private lateinit var watchlistState: MutableState<Set<String>>
    var watchlist: Set<String>
        get() = watchlistState.value
        set(value) { watchlistState.value = value }

    private lateinit var hiddenMintsState: MutableState<Set<String>>
    var hiddenMints: Set<String>
        get() = hiddenMintsState.value
        set(value) { hiddenMintsState.value = value }

    private lateinit var reportedMintsState: MutableState<Set<String>>
    var reportedMints: Set<String>
        get() = reportedMintsState.value
        set(value) { reportedMintsState.value = value }

    private lateinit var addressBookState: MutableState<List<Pair<String, String>>>
    var addressBook: List<Pair<String, String>>
        get() = addressBookState.value
        set(value) { addressBookState.value = value }

    private lateinit var recentSearchesState: MutableState<List<String>>
    var recentSearches: List<String>
        get() = recentSearchesState.value
        set(value) { recentSearchesState.value = value }

    private lateinit var fingerprintPasswordState: MutableState<String?>
    var fingerprintPassword: String?
        get() = fingerprintPasswordState.value
        set(value) { fingerprintPasswordState.value = value }

    private lateinit var backupNudgeState: MutableState<Boolean>
    var backupNudge: Boolean
        get() = backupNudgeState.value
        set(value) { backupNudgeState.value = value }

    private lateinit var backupVerifyState: MutableState<Boolean>
    var backupVerify: Boolean
        get() = backupVerifyState.value
        set(value) { backupVerifyState.value = value }

    private lateinit var txTrackState: MutableState<Polish.TxTrack?>
    var txTrack: Polish.TxTrack?
        get() = txTrackState.value
        set(value) { txTrackState.value = value }

    private lateinit var updateOfferState: MutableState<String?>
    var updateOffer: String?
        get() = updateOfferState.value
        set(value) { updateOfferState.value = value }

    private lateinit var changelogOpenState: MutableState<Boolean>
    var changelogOpen: Boolean
        get() = changelogOpenState.value
        set(value) { changelogOpenState.value = value }

    private lateinit var updateOpenState: MutableState<Boolean>
    var updateOpen: Boolean
        get() = updateOpenState.value
        set(value) { updateOpenState.value = value }

    private lateinit var pendingUpdateState: MutableState<Boolean>
    var pendingUpdate: Boolean
        get() = pendingUpdateState.value
        set(value) { pendingUpdateState.value = value }

    private lateinit var askPushState: MutableState<Boolean>
    var askPush: Boolean
        get() = askPushState.value
        set(value) { askPushState.value = value }

    private lateinit var connectedSitesState: MutableState<Set<String>>
    var connectedSites: Set<String>
        get() = connectedSitesState.value
        set(value) { connectedSitesState.value = value }

    private lateinit var suppressAutoLockState: MutableState<Boolean>
    var suppressAutoLock: Boolean
        get() = suppressAutoLockState.value
        set(value) { suppressAutoLockState.value = value }

    val secureScreen: Boolean
        // Only the screens that actually carry a secret.
        get() = screen in setOf(
            Screen.Backup, Screen.Confirm, Screen.Password, Screen.Reveal, Screen.Lock,
        ) || approval != null || revealedPhrase != null

    // --- auto-lock ------------------------------------------------------

    private lateinit var lastInteractionState: MutableState<Long>
    var lastInteraction: Long
        get() = lastInteractionState.value
        set(value) { lastInteractionState.value = value }

    private lateinit var rateHintState: MutableState<String>
    var rateHint: String
        get() = rateHintState.value
        set(value) { rateHintState.value = value }

    var webResponder: ((String, Boolean, String) -> Unit)? = null

    /**
     * This is a wall-clock time, compared against System.currentTimeMillis in the auto-lock
     * checks. Changing the device clock shifts the measured idle time.
     */
    fun touch() { lastInteraction = System.currentTimeMillis() }

    fun onBackground() {
        // While suppressAutoLock is set, a trip to the background never locks. onForeground clears
        // the flag, so it covers only one trip.
        if (suppressAutoLock) return
        // Without a vault there is nothing to lock. This also avoids dropping pending work for no
        // reason.
        if (vaultJson == null) return
        if (!AutoLock.locksOnBackground(settings.autoLockMs, lastInteraction, System.currentTimeMillis())) return
        // Pending work is dropped with this reason before the session is locked and the screen
        // switches.
        dropPending("The app moved to the background.")
        lockKeepingPage()
        SecureLog.log("lock", "background")
    }

    fun onForeground() {
        // The flag is cleared first. The idle check then counts the time spent in the background,
        // including a suppressed trip.
        suppressAutoLock = false
        checkTimeout()
    }

    fun checkTimeout() {
        // This returns early when the session is already locked, so a repeat call never drops
        // pending work or logs a second lock.
        if (sessionLocked || vaultJson == null) return
        if (!AutoLock.idleExceeded(settings.autoLockMs, lastInteraction, System.currentTimeMillis())) return
        dropPending("The wallet locked after a timeout.")
        lockKeepingPage()
        SecureLog.log("lock", "timeout")
    }

    // Locks the session and switches to the lock screen, unless the current
    // screen (welcome, fatal error, loading) shows no wallet data.
    private fun lockKeepingPage() {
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
        // The limit of five must match noteBiometricFailure, which switches its message at the
        // same count.
        if (settings.bioFails >= 5) return false
        // elapsedRealtime counts from boot and ignores wall-clock changes, unlike lastInteraction.
        return AutoLock.biometricThisBoot(settings.bioElapsed, SystemClock.elapsedRealtime())
    }

    // Counts a failed fingerprint attempt and tells the user how many are left.
    fun noteBiometricFailure() {
        // bioFails keeps counting past five. For example, 3 becomes 4 and shows "1 left"; 4
        // becomes 5 and pauses fingerprint.
        val next = settings.bioFails + 1
        // The count is stored before the message is shown, so a failure is kept even if the user
        // leaves at once.
        settings.bioFails = next
        setMessage(
            if (next >= 5) "Fingerprint paused. Use your password."
            else "Fingerprint didn't match. ${5 - next} left, then the password."
        )
    }

    // A password unlock resets the failure count and records when it happened.
    fun notePasswordUnlock() {
        // canUseBiometricUnlock reads both values. Clearing the count re-enables fingerprint after
        // it was paused.
        settings.bioFails = 0
        settings.bioElapsed = SystemClock.elapsedRealtime()
    }

    // Marks the tour as seen, asks for push permission once if push is on,
    // then leaves the tour.
    fun finishTour() {
        settings.tourSeen = true
        if (settings.pushEnabled && !settings.pushAsked) {
            // pushAsked is set before prompting, so a later finishTour (for example after
            // replayTour) never asks again.
            settings.pushAsked = true
            askPush = true
        }
        // Without a wallet, the first screen is Welcome.
        if (vaultJson == null) screen = Screen.Welcome else openHome()
    }

    fun onPushPermission(granted: Boolean) {
        // pushAsked is also recorded here, so a grant or denial from any path stops further
        // prompts.
        settings.pushAsked = true
        askPush = false
        // A denial turns push off in settings and in PushSync, not only in the prompt state.
        settings.pushEnabled = granted
        PushSync.setEnabled(getApplication<Application>(), granted)
    }

    // A push message opened the app. News and alerts open their page; a release
    // is remembered and shown by flushPush once the wallet is unlocked.
    fun openFromPush(kind: String, url: String?) {
        // Kinds other than these three are ignored.
        when (kind) {
            "news", "alert" -> {
                // An unreadable url gives a null page, and the message then opens nothing.
                val page = PushMessage.page(url) ?: return
                openRoute(AppRoutes.parse(page))
            }
            "release" -> {
                // The flag is set before flushing, so a locked wallet keeps the release until
                // flushPush runs again after unlock.
                pendingUpdate = true
                flushPush()
            }
        }
    }

    // Opens a pending update prompt once the user is past the lock screen.
    fun flushPush() {
        if (!pendingUpdate) return
        // The screen is checked as well as sessionLocked, so the prompt never opens over the lock
        // or password screen.
        if (sessionLocked || screen == Screen.Lock || screen == Screen.Password) return
        // The flag is cleared only when the prompt actually opens, so each release opens it once.
        pendingUpdate = false
        updateOpen = true
    }

    fun replayTour() {
        // Only the screen changes here; tourSeen and pushAsked stay as they were.
        screen = Screen.Tour
    }
}
