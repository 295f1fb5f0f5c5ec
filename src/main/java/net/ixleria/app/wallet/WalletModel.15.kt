package net.ixleria.app.wallet

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ixleria.app.data.VibeNet
import net.ixleria.core.CoreException
import net.ixleria.core.Session
import net.ixleria.core.englishWords
import net.ixleria.core.listAccounts

class WalletModel(application: Application, private val settings: AppSettings) : AndroidViewModel(application) {
    internal var session: Session? = null
    private var unlocking = false
    private var vaultJson: String? = null

    private var webResponder: ((String, Boolean, String) -> Unit)? = null

    companion object {
        const val WSOL = "So11111111111111111111111111111111111111112"
        const val USDC = "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v"

        /** BigDecimal keeps fractional amounts exact. */
        fun parseTokenAmount(text: String, decimals: Int): Long {
            val amount = BigDecimal(text.trim())
            // Zero and negative amounts are rejected here. Text that is not a number has already
            // thrown from the BigDecimal constructor.
            if (amount.signum() <= 0) error("Amount must be greater than zero")
            // Scales to base units, so "1.5" with 6 decimals gives 1500000. toBigIntegerExact
            // throws when the text has more fractional digits than decimals allows, such as
            // "0.0000001" with 6.
            return amount.movePointRight(decimals).toBigIntegerExact().toLong()
        }

        fun coreMessage(e: Throwable): String =
            (if (e is CoreException.Refused) e.reason else e.message) ?: "Something went wrong"
    }

    /** Refresh everything that does not need the password. */
    @Throws(CoreException::class)
    private fun loadPublic() {
        val json = vaultJson ?: return
        accounts = listAccounts(json)
        // Prefers the active account, otherwise the first one. It is blank when there are no
        // accounts, and a blank address is never saved.
        address = (accounts.firstOrNull { it.active } ?: accounts.firstOrNull())?.address ?: ""
        // Remember the receive address so it is available without an open session.
        if (address.isNotBlank()) settings.setPublicAddress(address)
    }

    /** Fetches the mint's rating and hands the decision to AlertLogic. */
    internal fun scoreFor(mint: String): String {
        val known = mint == WSOL || mint == USDC
        // A network failure, a missing rating or a non-numeric score all become null.
        val score = runCatching { VibeNet.rating(mint)?.score?.toIntOrNull() }.getOrNull()
        return AlertLogic.scoreWarning(score, known)
    }

    private fun lockSession() {
        // The session is locked before it is closed. Nulling it makes a repeat call a no-op.
        session?.lock()
        session?.close()
        session = null
        sessionLocked = true
        sendOpen = false
    }

    /** Reject anything still waiting for an answer. */
    private fun dropPending(reason: String) {
        // Each pending request is cleared before its responder runs, so it is answered only once,
        // with false.
        val id = approval?.webRequestId
        approval = null
        if (id != null) webResponder?.invoke(id, false, reason)
        val connect = connectRequest
        connectRequest = null
        connectOrigin = null
        if (connect != null) webResponder?.invoke(connect, false, reason)
    }

    fun loadWordList() {
        // A failed load stores an empty list, so the next call tries again.
        if (wordList.isNotEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            val words = runCatching { englishWords() }.getOrDefault(emptyList())
            withContext(Dispatchers.Main) { wordList = words }
        }
    }

    /** Preview a restore by deriving the address on a throwaway session. */
    fun previewRestore(phrase: String, passphrase: String, path: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val throwaway = Session.fromPhrase(phrase, passphrase)
                try {
                    throwaway.deriveAccount(path, ByteArray(0) { 0 }, "tmp").address
                } finally {
                    // Runs even when the derivation throws, so the throwaway session is always
                    // released.
                    throwaway.close()
                }
            }.onSuccess { restoreAddress = it }
                .onFailure { message = it.message ?: "Those words did not open an account" }
        }
    }

    /** Write the restored vault, unlock it, and offer fingerprint unlock if none is enrolled. */
    fun restoreFromPhrase(phrase: String, password: String, passphrase: String, path: String) {
        if (password.length < 8) return run { message = "E-EMPTY \u00b7 password needs 8 characters" }
        // Guards against a second restore starting while one is running. The finally block always
        // clears it again.
        if (unlocking) return
        unlocking = true
        viewModelScope.launch {
            busy = true
            try {
                // Snapshot the current vault first; the old files are kept.
                val backup = withContext(Dispatchers.IO) { backupVaultFile(getApplication()) }
                val json = withContext(Dispatchers.IO) {
                    restoreVaultJson(phrase, password, passphrase, path)
                }
                // The vault is written before unlocking, so a failed unlock still leaves the
                // restored vault on disk.
                persist(json)
                val opened = withContext(Dispatchers.IO) { Session.unlock(json, password) }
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
                message = UnlockErrors.format(coreMessage(e), password.length)
            } finally {
                busy = false
                unlocking = false
            }
        }
    }

    fun clearRestorePreview() {
        restoreAddress = ""; restoreSol = null; restoreNote = null; restoreDone = false
        restoreBackup = ""
    }
    fun finishRestore() { clearRestorePreview(); openHome() }

    private fun noteFailure(detail: String) {
        val limit = settings.rateLimit(); limit.onFailure(System.currentTimeMillis()); settings.saveRateLimit(limit)
        rateHint = detail; message = detail
        SecureLog.log("lock", "password rejected")
    }
    private fun noteSuccess() {
        val limit = settings.rateLimit(); limit.onSuccess(); settings.saveRateLimit(limit)
        rateHint = ""
    }

    fun dismissBackupNudge() { settings.setBackupNudgeDismissed(true); backupNudge = false }
    /** Verifying the backup goes through a password unlock. */
    fun startBackupVerify() {
        backupVerify = true
        passwordPurpose = PasswordPurpose.Unlock
        screen = Screen.Password
    }
    fun dismissTxTrack() { txTrack = null }

    /** Show the submitted transaction as pending, then update it with the status from the cluster. */
    internal fun watchSignature(signature: String) {
        // Shown before the status call, so the pending state appears straight away.
        txTrack = Polish.TxTrack(signature, "pending", "Submitted. Waiting for the cluster.")
        viewModelScope.launch {
            val (stage, reason) = withContext(Dispatchers.IO) { fetchStatus(signature) }
            // Any other stage, including an unknown one, stays pending.
            txTrack = when (stage) {
                "confirmed" -> Polish.TxTrack(signature, "confirmed", "Confirmed on the cluster.")
                "failed" -> Polish.TxTrack(signature, "failed", Polish.txReason(reason))
                else -> Polish.TxTrack(signature, "pending", "Still pending. History will catch up when the cluster does.")
            }
        }
    }
}
