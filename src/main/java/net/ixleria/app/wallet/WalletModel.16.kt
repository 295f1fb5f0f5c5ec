package net.ixleria.app.wallet

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ixleria.core.CoreException

class WalletModel(application: Application) : AndroidViewModel(application) {

    /** Decide whether to nudge: fetch the SOL price (best-effort), then ask core. */
    internal fun considerBackupNudge(lamports: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            // A balance that *grew* since last check = you received a payment.
            val price = runCatching { fetchSolUsd() }.getOrNull()
            val previous = settings.lastLamports
            // previous > 0 keeps the first reading from counting as a payment.
            val received = previous > 0L && lamports > previous
            // A zero balance is not stored, so the last nonzero balance stays the baseline.
            if (lamports > 0) settings.lastLamports = lamports

            // 1e9 lamports per SOL, e.g. 2_500_000_000 at price 20.0 gives 50.0; stays null when
            // the price fetch failed.
            val balUsd = price?.let { lamports / 1_000_000_000.0 * it }
            val should =
                Polish.shouldNudgeBackup(
                    settings.backupConfirmed,
                    settings.backupNudgeDismissed,
                    balUsd,
                    received,
                )
            // The nudge flag is written on Main.
            withContext(Dispatchers.Main) { backupNudge = should }
        }
    }

    /** SOL's USD price from the public price endpoint (raw HTTP fetch). */
    private fun fetchSolUsd(): Double? {
        val conn = (URL("https://wallet-data.example/data/prices.json").openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("Accept", "application/json")
        }
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val prices = SignalSync.prices(body)
        return prices["SOL"] ?: prices["So11111111111111111111111111111111111111112"]
    }

    /** Look up a remote update; if one is offered, surface it. */
    private suspend fun checkForUpdate() {
        val remote = withContext(Dispatchers.IO) { fetchRemoteUpdate() } ?: return
        setUpdateOffer(remote)
    }


    companion object {
        fun coreMessage(e: Throwable): String =
            when (e) {
                is CoreException.Refused -> e.reason
                else -> e.message ?: "Something went wrong"
            }

        /** Parse a user-typed token amount into base units; fractions finer than [decimals] are rejected. */
        fun parseTokenAmount(text: String, decimals: Int): Long {
            val value = BigDecimal(text.trim())
            // Zero and negative amounts throw IllegalStateException; text that is not a number has
            // already thrown in the BigDecimal constructor.
            check(value.signum() > 0) { "Amount must be greater than zero" }
            // toBigIntegerExact throws ArithmeticException when digits remain past decimals, e.g.
            // "1.5" with 6 gives 1500000 but "0.0000001" with 6 throws.
            return value.movePointRight(decimals).toBigIntegerExact().toLong()
        }
    }
}
