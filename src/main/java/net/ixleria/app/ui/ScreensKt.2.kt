package net.ixleria.app.ui

import android.content.ClipboardManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ixleria.app.wallet.Contact
import net.ixleria.app.wallet.SendMath
import net.ixleria.app.wallet.SnsName
import net.ixleria.app.wallet.SolanaRpc
import net.ixleria.app.wallet.WalletModel
import net.ixleria.app.wallet.fetchSolUsd
import java.util.Locale

/**
 * Send form state is seeded once from the values the model carries for a prefilled send. Those
 * values are cleared right after, so recompositions keep the local edits.
 */
@Composable
fun SendSheet(model: WalletModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    var sendTo by remember { mutableStateOf(model.pendingRecipient) }
    var sendAmount by remember { mutableStateOf(model.pendingSendAmount) }
    val initialMint = model.pendingSendMint
    var selectedIndex by remember {
        // Index -1 means native SOL. A mint not found among the tokens also yields -1, so the
        // sheet falls back to SOL.
        mutableStateOf(if (initialMint.isBlank()) -1 else model.tokens.indexOfFirst { it.mint == initialMint })
    }
    var contactName by remember { mutableStateOf("") }
    var usdMode by remember { mutableStateOf(false) }
    var confirming by remember { mutableStateOf(false) }
    var solUsd by remember { mutableStateOf<Double?>(null) }
    var snsResolved by remember { mutableStateOf<String?>(null) }
    var snsBusy by remember { mutableStateOf(false) }
    var snsHit by remember { mutableStateOf<SnsName.Hit?>(null) }
    var reveal by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    val picked = model.tokens.getOrNull(selectedIndex)
    val unit = picked?.symbol ?: "SOL"
    val spendable = picked?.uiAmount ?: model.balanceText.removeSuffix(" SOL")
    // Lamports to SOL, e.g. 2_500_000_000 / 1e9 = 2.5.
    val balanceSol = if (picked == null) model.balanceLamports / 1_000_000_000.0
                     else picked.uiAmount.toDoubleOrNull() ?: 0.0

    // SOL's own dollar value only; we never fetch prices for other SPL tokens.
    LaunchedEffect(Unit) {
        solUsd = withContext(Dispatchers.IO) { fetchSolUsd() }
    }

    // Clear the carried values as soon as the sheet has consumed them, so a
    // fresh Send later cannot inherit them.
    LaunchedEffect(Unit) {
        model.pendingRecipient = ""; model.pendingSendAmount = ""; model.pendingSendMint = ""
    }

    // Resolve a domain name typed as recipient while the user types; only a
    // verified owner becomes the resolved address.
    LaunchedEffect(sendTo) {
        // Hide any revealed address so it never shows against newly typed input.
        reveal = false
        val typed = SnsName.domainOf(sendTo)
        if (typed == null) { snsHit = null; snsResolved = null; snsBusy = false; return@LaunchedEffect }
        snsBusy = true
        snsHit = SnsName.checking(typed)
        delay(350) // debounce a lookup per keystroke
        // Drop the lookup if the input no longer names the same domain, so a stale result cannot
        // overwrite state for newer text.
        if (SnsName.domainOf(sendTo) != typed) return@LaunchedEffect
        val hit = withContext(Dispatchers.IO) { resolveDomain(typed) }
        // Checked again after the network call for the same reason.
        if (SnsName.domainOf(sendTo) != typed) return@LaunchedEffect
        snsHit = hit
        // Only a verified owner is used as the destination; other outcomes only set the status
        // line.
        snsResolved = if (hit.kind == SnsName.Kind.Verified) hit.address else null
        snsBusy = false
    }

    // Unparseable input counts as 0, which keeps sending disabled because the amount must be above
    // 0.
    val amountNum = sendAmount.toDoubleOrNull() ?: 0.0
    val convertible = picked == null && solUsd != null
    // USD entry converts only for native SOL with a known price; otherwise the number is taken as
    // units.
    val amountSol = if (usdMode && convertible) SendMath.fromUsd(amountNum, solUsd!!) else amountNum
    val fee = SendMath.feeMessage(model.balanceLamports)

    val snsDomain = SnsName.domainOf(sendTo)
    // Order of precedence is the resolved domain, then a case-insensitive address-book name, then
    // the trimmed raw text.
    val toAddress = snsResolved ?: model.addressBook.firstOrNull { it.first.equals(sendTo.trim(), true) }?.second ?: sendTo.trim()
    val status = when {
        snsHit != null -> if (reveal && !snsHit?.address.isNullOrBlank()) "${snsHit?.line}\n${snsHit?.address}" else snsHit?.line
        sendTo.isNotBlank() && snsDomain == null && !SendMath.validAddress(toAddress) ->
            "That address does not look like a Solana address."
        else -> null
    }
    // Bad covers an unregistered or failed lookup, or a plain invalid-address warning.
    val statusBad = snsHit?.kind == SnsName.Kind.Unregistered || snsHit?.kind == SnsName.Kind.Failed || (status != null && snsHit == null)
    // Only SOL gets a remaining figure. A negative value is shown as 0 and flagged short.
    val remaining = if (picked == null) SendMath.remainingLamports(model.balanceLamports, amountSol) else null

    Overlay {
        // Max trims trailing zeros, e.g. 1.250000 becomes 1.25. Sending needs a verified domain
        // whenever the input is a domain or not a valid address.
        SendLook(
            review = confirming,
            symbol = unit, balance = spendable,
            usdLine = if (convertible) "About $" + String.format(Locale.US, "%.2f", SendMath.toUsd(balanceSol, solUsd!!)) else null,
            tokens = model.tokens.map { it.symbol },
            selected = selectedIndex,
            amount = sendAmount, onAmount = { sendAmount = it },
            usd = usdMode, usdReady = convertible,
            onToggleUsd = { if (convertible) usdMode = !usdMode },
            onMax = {
                usdMode = false
                sendAmount = if (picked == null)
                    String.format(Locale.US, "%.6f", SendMath.maxSol(model.balanceLamports)).trimEnd('0').trimEnd('.')
                else picked.uiAmount
                if (sendAmount.isBlank()) sendAmount = "0"
            },
            recipient = sendTo, onRecipient = { sendTo = it }, onPaste = {
                val cm = context.getSystemService(ClipboardManager::class.java)
                val clip = cm?.primaryClip?.getItemAt(0)?.text?.toString().orEmpty()
                if (clip.isNotBlank()) sendTo = clip.trim()
            }, onScan = { model.beginSendScan() },
            onPick = {
                selectedIndex = it
                // A token has no dollar price here, so never strand the amount
                // in USD mode.
                if (it >= 0) usdMode = false
            },
            status = status, statusBad = statusBad,
            feeMessage = fee, remain = remaining?.let {
                "Remaining ${SolanaRpc.formatLamports(it.coerceAtLeast(0))} SOL"
            },
            remainBad = remaining?.let { it < 0 } ?: false,
            contactName = contactName, onContact = { contactName = it },
            onSave = {
                val dest = snsResolved ?: toAddress
                if (contactName.isNotBlank() && SendMath.validAddress(dest)) model.saveContact(Contact(contactName, dest))
            },
            canReview = amountSol > 0 && !snsBusy && !model.busy &&
                    (if (snsDomain != null || !SendMath.validAddress(toAddress)) snsHit?.kind == SnsName.Kind.Verified else true),
            reviewLine = "Sending $amountSol $unit",
            reviewUsd = if (convertible) "About $" + String.format(Locale.US, "%.2f", SendMath.toUsd(amountSol, solUsd!!)) else null,
            reviewTo = toAddress, reviewName = snsDomain,
            onStatus = { if (snsHit?.kind == SnsName.Kind.Verified) reveal = !reveal },
            onReview = {
                // Non-domain input is already a checked address; go straight.
                val name = SnsName.domainOf(sendTo)
                if (name == null) confirming = true
                else scope.launch {
                    val hit = withContext(Dispatchers.IO) { resolveDomain(name) }
                    snsHit = hit
                    snsResolved = if (hit.kind == SnsName.Kind.Verified) hit.address else null
                    // Confirmation opens only when the lookup produced a verified address.
                    confirming = snsHit != null && snsResolved != null
                }
            },
            onApprove = { model.reviewSend(toAddress, amountSol.toString(), picked) },
            onBack = { confirming = false },
            onCancel = onDismiss
        )
    }
}
