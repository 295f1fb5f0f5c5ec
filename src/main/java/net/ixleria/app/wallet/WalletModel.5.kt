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

class WalletModel(application: Application) : AndroidViewModel(application) {

    // Runs once after the next successful password unlock.
    private var afterUnlock: (() -> Unit)? = null
    var session: Session? = null
    private var unlocking = false
    private var vaultJson: String? = null
    private lateinit var settings: AppSettings

    companion object {
        /** Human text for a core error. */
        fun coreMessage(e: Throwable): String = when (e) {
            is CoreException.Refused -> e.reason
            else -> e.message ?: "Something went wrong"
        }

        /**
         * Parse a user-typed token amount into base units. Exact decimals only: never
         * floating point.
         */
        fun parseTokenAmount(text: String, decimals: Int): Long {
            val units = BigDecimal(text.trim())
            // Zero and negative amounts fail here with IllegalStateException. Non-numeric text
            // fails earlier in the BigDecimal constructor.
            check(units.signum() > 0) { "Amount must be greater than zero" }
            // longValueExact throws if digits remain past the token's decimals or the result
            // overflows Long. With 6 decimals, "1.5" gives 1500000, but "0.0000001" throws.
            return units.movePointRight(decimals).longValueExact()
        }
    }

    /** Checks the typed password to unlock, reveal the phrase or start backup verification. */
    fun submitUnlock(password: String) {
        // The flag is set before launch and cleared only in finally, so a second submit while one
        // is in flight is ignored.
        if (unlocking) return

        val waitMs = settings.rateLimit().remainingMs(System.currentTimeMillis())
        if (waitMs > 0) {
            // Rounds up to whole seconds, so 1001 ms shows "2s" and any remaining wait shows at
            // least "1s".
            rateHint = "Wait ${(waitMs + 999) / 1000}s before trying again."
            return
        }

        val json = vaultJson ?: run {
            message = "The vault on this phone is not open yet."
            return
        }
        unlocking = true
        viewModelScope.launch {
            busy = true
            try {
                when (passwordPurpose) {
                    PasswordPurpose.Change -> {}
                    PasswordPurpose.Reveal -> {
                        val words = withContext(Dispatchers.IO) { loadRevealPhrase(json, password) }
                        noteSuccess()
                        revealedPhrase = words
                        screen = Screen.Reveal
                    }
                    else -> {
                        session = withContext(Dispatchers.IO) { openSession(json, password, this@WalletModel) }
                        sessionLocked = false
                        noteSuccess()
                        notePasswordUnlock()
                        if (backupVerify) {
                            // Backup still to verify: ask for three words of the phrase back.
                            val phrase = withContext(Dispatchers.IO) { loadVerifyPhrase(json, password) }
                                .trim().replace(Regex("\\s+"), " ")
                            draftPhrase = phrase
                            // Picks three distinct word positions in ascending order. A phrase
                            // under three words gives fewer slots.
                            confirmSlots = phrase.split(" ").indices.shuffled().take(3).sorted()
                            screen = Screen.Confirm
                            SecureLog.log("backup", "verify started")
                        } else {
                            // The callback is cleared before it runs, so it fires at most once
                            // even if it throws.
                            val next = afterUnlock
                            afterUnlock = null
                            // A route waiting from the web page goes back to the page;
                            // otherwise the site is resumed.
                            if (pendingRoute != null) screen = Screen.Web else resumeSite()
                            touch()
                            next?.invoke()
                            consumePendingRoute()
                            SecureLog.log("lock", "unlocked with password")
                        }
                    }
                }
            } catch (e: Exception) {
                val line = UnlockErrors.format(coreMessage(e), password.length)
                // A wrong password counts as a failed attempt; other errors are only shown.
                if (UnlockErrors.isDecryptFailure(coreMessage(e))) noteFailure(line) else {
                    rateHint = line
                    message = line
                }
            } finally {
                busy = false
                unlocking = false
            }
        }
    }

    /** Re-encrypt the vault under a new password, save it and reopen the session. */
    fun submitChangePassword(current: String, next: String, confirm: String) {
        // The length rule applies only to the new password. The current one is checked when the
        // vault is decrypted.
        if (next.length < 8) { message = "New password must be at least 8 characters."; return }
        if (next != confirm) { message = "New passwords don't match."; return }
        val json = vaultJson ?: return
        viewModelScope.launch {
            busy = true
            try {
                val updated = withContext(Dispatchers.IO) { updateVault(json, current, next) }
                // The vault is saved before the session is reopened. If reopening fails, the saved
                // vault already uses the new password.
                persist(updated)
                // Fingerprint unlock was tied to the old password, so it is dropped.
                biometricSecret.clear()
                session = withContext(Dispatchers.IO) { reopenSession(updated, next, this@WalletModel) }
                sessionLocked = false
                message = "Password changed. Set up fingerprint unlock again if you use it."
                screen = Screen.Settings
                SecureLog.log("vault", "password changed")
            } catch (e: Exception) { message = coreMessage(e) } finally { busy = false }
        }
    }
}
