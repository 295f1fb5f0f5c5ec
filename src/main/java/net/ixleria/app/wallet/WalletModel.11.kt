package net.ixleria.app.wallet

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ixleria.core.Session

class WalletModel(application: Application) : AndroidViewModel(application) {

    private var session: Session? = null
    var pendingSwapMint: String? = null
    /** Who asked for the current scan: a page's request id, or "send". */
    var scanRequest: String? = null

    /**
     * Sign a watchlist message with the kept wallet and ship it to the cloud. The shared state
     * machine decides the next step from the cloud's code: record the remote stamp, read the
     * alerts back, wait before the next attempt, or leave it.
     */
    private suspend fun pushAlerts(wallet: String, rows: List<WatchAlert>) {
        val ts = System.currentTimeMillis() / 1000
        // The push is dropped when the local clock is behind the stamp already recorded, so the
        // cloud never gets a stamp older than the last one kept.
        if (!AlertSync.clockOk(ts, ts) || ts < settings.alertUpdated) return
        val sig = signAlert(AlertSync.message(wallet, ts)) ?: return
        val outcome = withContext(Dispatchers.IO) {
            AlertSync.push(wallet, ts, sig, rows)
        } ?: return
        when (AlertSync.step(outcome.code)) {
            AlertSync.Step.Apply -> {
                // A missing or zero remote stamp leaves alertUpdated as it was.
                if ((outcome.remote?.updated ?: 0L) > 0L) {
                    settings.alertUpdated = outcome.remote?.updated ?: ts
                }
            }
            AlertSync.Step.Reread -> {
                applyRemote(signedRead(wallet)?.remote)
            }
            AlertSync.Step.Wait -> {
                // Epoch seconds: at time 1000 with retryAfterSec 30, the next attempt is allowed
                // from 1030.
                settings.alertRetryAt = System.currentTimeMillis() / 1000 + outcome.retryAfterSec
            }
            AlertSync.Step.Leave -> Unit
        }
    }

    /** Sign [text] with the current session; the Base58 signature, or null without a session. */
    private suspend fun signAlert(text: String): String? {
        val sess = session ?: return null
        // signMessage gets the text as Base64 of its UTF-8 bytes.
        val b64 = Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))
        // The genesis hash is fetched on IO; signing itself runs on Default.
        val genesis = withContext(Dispatchers.IO) { genesisHash() }
        val signed = withContext(Dispatchers.Default) { sess.signMessage(b64, genesis) }
        return Base58.encode(signatureOf(signed))
    }

    fun removeAlert(mint: String) {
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
        // Unknown mints and zero or negative prices are ignored without feedback.
        if (AlertLogic.mintIn(mint) == null || price <= 0) return
        viewModelScope.launch(Dispatchers.IO) {
            val book = AlertBook(getApplication())
            // Keeps the other fields of an existing alert for this mint and changes only the below
            // price.
            val existing = book.alerts().firstOrNull { a -> a.mint == mint } ?: WatchAlert(mint)
            book.upsert(existing.copy(below = price))
            noteAlertChange()
        }
    }

    /** Open or update an alert on [mint] from the values a page passed. */
    fun watchFromPage(mint: String, symbol: String, percent: Double, target: Double) {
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
        viewModelScope.launch(Dispatchers.IO) {
            val json = SignalSync.portfolioJson(getApplication(), address)
            settings.portfolioSnapshot = json
            // The page is answered on Main only after the snapshot is stored.
            withContext(Dispatchers.Main) { applyPortfolio(requestId, json) }
        }
    }

    /** Remember the token a swap is buying and show its score warning while it is still pending. */
    fun noteSwapMint(mint: String) {
        pendingSwapMint = mint
        viewModelScope.launch {
            val warning = withContext(Dispatchers.IO) {
                SignalSync.swapWarning(getApplication(), mint)
            }
            // A later call replaces pendingSwapMint, so a lookup that finishes after it is dropped
            // and never shows a warning for a token no longer pending.
            if (pendingSwapMint == mint) scoreWarning = warning
        }
    }

    /** Open the in-app scanner for the page request [requestId]. */
    fun beginScan(requestId: String) {
        scanRequest = requestId
        screen = Screen.Scan
    }

    /** Close the send form and open the scanner for its address. */
    fun beginSendScan() {
        // "send" marks the scan as the send form's, apart from page request ids.
        scanRequest = "send"
        sendOpen = false
        screen = Screen.Scan
    }

}
