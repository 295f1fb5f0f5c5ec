package net.ixleria.app.wallet

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ixleria.core.CoreException

// This file shows part 8 of 18 of the WalletModel class: the wallet switch, rename and import
// actions, contact handling, profit and loss refresh, token lookup and the themes screen.
// Members used here and declared in other parts:
//   val settings: AppSettings
//   var screen: Screen
//   fun setBusy(busy: Boolean)
//   fun setMessage(message: String)
//   val address: String
//   val accounts: List<AccountSummary>
//   fun setAccountPush(json: String)
//   fun setContactRows(rows: List<Contact>)
//   fun setTxRows(rows: List<TxEntry>)
//   val checkQuery: String
//   fun setThemesReturn(screen: Screen)
//   private suspend fun persist(json: String)
//   private fun loadPublic()
class WalletModel(application: Application) : AndroidViewModel(application) {
    private var vaultJson: String? = null
    fun switchWallet(id: String) {
        // With no vault loaded, the switch is silently ignored.
        val json = vaultJson ?: return
        viewModelScope.launch {
            setBusy(true)
            try {
                val next = withContext(Dispatchers.IO) { WalletCore.switchAccount(json, id) }
                // Persist before loadPublic so the public fields are read from the new vault.
                persist(next)
                loadPublic()
                setAccountPush(AccountEvents.script(address))
                setTxRows(TxLog(getApplication()).all(address))
                setMessage("Switched wallet.")
            } catch (e: Exception) { setMessage(coreMessage(e)) } finally { setBusy(false) }
        }
    }

    fun renameActive(name: String) {
        val json = vaultJson ?: return
        // Nothing is renamed when no account is marked active.
        val id = accounts.firstOrNull { it.active }?.id ?: return
        viewModelScope.launch {
            try {
                val next = withContext(Dispatchers.IO) { WalletCore.renameAccount(json, id, name) }
                persist(next)
                loadPublic()
            } catch (e: Exception) { setMessage(coreMessage(e)) }
        }
    }

    /** Add a wallet from a seed phrase. */
    fun importPhrase(name: String, phrase: String, password: String) {
        val json = vaultJson ?: return
        viewModelScope.launch {
            setBusy(true)
            try {
                val next = withContext(Dispatchers.IO) {
                    WalletCore.addHdWalletFromMnemonic(json, phrase, password, name)
                }
                persist(next)
                loadPublic()
                setAccountPush(AccountEvents.script(address))
                // Reads address after loadPublic has reloaded it.
                settings.copyWallet = address
                setMessage("Imported a wallet. Its phrase stays in the vault.")
            } catch (e: Exception) { setMessage(coreMessage(e)) } finally { setBusy(false) }
        }
    }

    /** Save a contact. */
    fun saveContact(contact: Contact) {
        ContactBook(getApplication()).save(contact)
        // Reloads the whole book so the rows match what was stored.
        setContactRows(ContactBook(getApplication()).all())
    }

    fun deleteContact(address: String) {
        ContactBook(getApplication()).remove(address)
        setContactRows(ContactBook(getApplication()).all())
    }

    // ---- PnL ----

    fun refreshPnl() {
        viewModelScope.launch(Dispatchers.IO) {
            val book = PnlBook(getApplication())
            book.refreshPrices()
            val p = PnlBasis.rows(
                book.held(), book.prices(), book.symbols(),
                book.purchases(), book.receipts(), book.manual(),
            )
            val linked = settings.linkedWallets.lines().filter { it.isNotBlank() }
            val me = address.ifBlank { "This phone" }
            val books = listOf(PortfolioPnl.Book(me, p))
            // With one linked wallet or none, the rows are used directly without combining.
            val merged = if (linked.size > 1) PortfolioPnl.combined(books) else p
            val total = PortfolioPnl.value(merged)
            // Stamp the total once per day; the change is measured against the last stamp.
            val today = System.currentTimeMillis() / 86_400_000L
            val change = when {
                // A stored day of 0 means no stamp yet, so this run only records the baseline and
                // reports no change.
                settings.pnlDay == 0L -> {
                    settings.pnlDay = today
                    settings.pnlSnapshot = total
                    null
                }
                // On a new day the change is taken against the previous stamp before the stamp
                // moves to today's total.
                settings.pnlDay != today -> {
                    val c = PortfolioPnl.dailyChange(settings.pnlSnapshot, total)
                    settings.pnlDay = today
                    settings.pnlSnapshot = total
                    c
                }
                else -> PortfolioPnl.dailyChange(settings.pnlSnapshot, total)
            }
            // The result is shown on the main thread because this coroutine runs on IO.
            withContext(Dispatchers.Main) { showPnl(merged, change, linked) }
        }
    }

    fun setManualCost(mint: String, cost: Double) {
        PnlBook(getApplication()).setManual(mint, cost)
        refreshPnl()
    }

    // ---- token check ----

    fun lookupToken() {
        val q = checkQuery.trim()
        if (q.isBlank()) return
        viewModelScope.launch(Dispatchers.IO) { tokenLookup(q) }
    }

    /**
     * The default keeps the current screen, so Themes returns to where it was opened.
     */
    fun openThemes(from: Screen = screen) {
        setThemesReturn(from)
        screen = Screen.Themes
    }

    companion object {
        /** CoreException.Refused carries its reason; everything else
         *  keeps its message. */
        fun coreMessage(e: Throwable): String = when (e) {
            is CoreException.Refused -> e.reason
            else -> e.message ?: "Something went wrong"
        }

        /** Parse a positive decimal amount into minor units with the given number of decimals. */
        fun parseTokenAmount(text: String, decimals: Int): Long {
            // A non-numeric string throws here, before the sign check.
            val value = BigDecimal(text.trim())
            if (value.signum() <= 0) error("Amount must be greater than zero")
            // Fails if the text has more fractional digits than decimals allows, rather than
            // rounding; "1.5" with 6 decimals gives 1500000, but "0.0000001" with 6 decimals
            // throws.
            return value.movePointRight(decimals).toBigIntegerExact().toLong()
        }
    }
}
