package net.ixleria.app.wallet

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ixleria.core.CoreException
import net.ixleria.core.Session
import net.ixleria.core.validateMnemonic

class WalletModel(application: Application) : AndroidViewModel(application) {
    /** Runs after the requested unlock succeeds. */
    private var afterUnlock: (() -> Unit)? = null

    private lateinit var settings: AppSettings
    /** The open session, or null while locked. */
    private var session: Session? = null
    private var vaultJson: String? = null
    private lateinit var keystore: KeystoreVault

    fun startCreate(words: Int) {
        viewModelScope.launch {
            busy = true; message = null
            try {
                val phrase = withContext(Dispatchers.IO) { generatePhrase(words) }
                draftPhrase = phrase
                // Picks three distinct word positions, sorted so the prompts follow phrase order.
                confirmSlots = phrase.split(" ").indices.shuffled().take(3).sorted()
                checklist = emptySet()
                screen = Screen.Backup
            } catch (e: Exception) {
                message = coreMessage(e)
            } finally { busy = false }
        }
    }

    fun toggleCheck(item: String) {
        checklist = if (item in checklist) checklist - item else checklist + item
    }

    fun acceptBackup() {
        // Needs four distinct checked items, because toggling removes an item that is already
        // present.
        if (checklist.size < 4) { message = "Confirm every item on the backup checklist."; return }
        message = null; screen = Screen.Confirm
    }

    /** Retype the three asked words; on success records the backup. */
    fun confirmWords(typed: List<String>): Boolean {
        val words = draftPhrase?.split(" ") ?: emptyList()
        // Each typed entry is matched to the word at the same slot, ignoring case and surrounding
        // spaces. A missing entry fails the match.
        val ok = confirmSlots.indices.all { i ->
            typed.getOrNull(i)?.trim()?.equals(words.getOrNull(confirmSlots[i]), ignoreCase = true) == true
        }
        if (!ok) {
            message = "Those words don't match. Check the backup and try again."
            return false
        }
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
        // Collapses whitespace runs to single spaces, so the phrase splits cleanly on " ".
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
        // A stored vault whose JSON is not loaded blocks creation, so the existing vault is not
        // replaced.
        if (keystore.exists() && vaultJson == null) {
            message = "This phone already has a vault. A new one was not created."
            return
        }
        if (password.length < 8) { message = "Password must be at least 8 characters."; return }
        if (password != confirm) { message = "Passwords don't match."; return }
        val phrase = draftPhrase ?: run {
            message = "The recovery phrase is gone. Start again."
            screen = Screen.Welcome
            return
        }
        viewModelScope.launch {
            busy = true; message = "Encrypting the seed."
            try {
                val json = withContext(Dispatchers.IO) { encryptSeed(phrase, password) }
                // The vault is saved before the session opens, so it stays stored even if opening
                // fails.
                persist(json)
                session = withContext(Dispatchers.IO) { openSession(json, password) }
                sessionLocked = false
                // The phrase is dropped only after the session opens. On failure it stays, so the
                // user can retry.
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
        passwordPurpose = purpose
        // Replaces any callback still pending from an earlier request.
        afterUnlock = then
        screen = Screen.Password
    }

    /** True while the password rate limit is still running. */
    fun passwordBlocked(): Boolean =
        settings.rateLimit().remainingMs(System.currentTimeMillis()) > 0

    companion object {
        /**
         * A refusal shows its reason as is. Other errors fall back to generic text when they have
         * no message.
         */
        fun coreMessage(e: Throwable): String = when (e) {
            is CoreException.Refused -> e.reason
            else -> e.message ?: "Something went wrong"
        }
        /**
         * Turns user text into base units: "1.5" with decimals 6 gives 1500000. More fraction
         * digits than decimals throws ArithmeticException, zero or negative fails the first check,
         * and the bit-length check keeps the result within a Long.
         */
        fun parseTokenAmount(text: String, decimals: Int): Long =
            BigDecimal(text.trim())
                .also { check(it.signum() > 0) { "Amount must be greater than zero" } }
                .movePointRight(decimals).toBigIntegerExact()
                .also { check(it.bitLength() < 64) { "Amount is too large" } }
                .toLong()
    }
}
