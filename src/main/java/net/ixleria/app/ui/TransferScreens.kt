/*
 * Compose screens for receiving funds, reclaiming rent, composing a send and approving signing
 * requests, all reading and changing one shared WalletModel. ReceiveScreen turns a typed amount
 * into a pay link. SendSheet takes values carried in the model, resolves a domain recipient
 * through SnsName with a debounce, works out amounts with SendMath and hands the final address,
 * amount and token to model.reviewSend. ApprovalSheet shows model.approval and passes Approve
 * through a biometric or device confirmation before model.signAfterBiometric. SendSheet's
 * remembered state reads the carried pending fields during its first composition, before its
 * effect clears them.
 */
package net.ixleria.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import net.ixleria.app.wallet.PayLinks
import net.ixleria.app.wallet.WalletModel
import android.content.ClipboardManager
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ixleria.app.wallet.Contact
import net.ixleria.app.wallet.SendMath
import net.ixleria.app.wallet.SnsName
import net.ixleria.app.wallet.Solana
import net.ixleria.app.wallet.SolanaRpc
import net.ixleria.app.wallet.fetchSolUsd
import java.util.Locale
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontFamily
import androidx.fragment.app.FragmentActivity
import net.ixleria.app.wallet.Polish
import net.ixleria.app.wallet.SignInMessages
import net.ixleria.core.formatSolAmount

/**
 * Shows the backup warning and, when an address exists, the receive view; ask is only passed
 * through to ReceiveLook.
 */
@Composable
fun ReceiveScreen(model: WalletModel, ask: Boolean = false) {
    val context = LocalContext.current
    Page {
        // The warning depends only on backupConfirmed, so it shows even after a skip.
        if (!model.settings.backupConfirmed) {
            Text("Back up the recovery phrase before receiving funds. Skipping this does not protect you.", color = danger)
            // After skipping, only the button goes away; the warning stays until the backup is
            // confirmed.
            // The stored flag is not observed, so a remembered copy hides the button.
            var skipped by remember { mutableStateOf(model.settings.backupSkipped) }
            if (!skipped) {
                TextButton(onClick = { model.skipBackupWarning(); skipped = true }) { Text("Skip for now (not safer)") }
            }
        }
        // With a blank address, no request, note or copy controls are offered.
        if (model.address.isBlank()) {
            Text("No address yet.", color = danger)
        } else {
            // Request and note live only in remembered state, so they are lost when the screen
            // leaves composition.
            var request by remember { mutableStateOf("") }
            var note by remember { mutableStateOf("") }
            // A pay link is only built once an amount has been requested.
            val link = if (request.isNotBlank()) PayLinks.httpsLink(model.address, request, "SOL", note) else null
            // Copying the address or link goes through copyClearing, with a label naming what was
            // copied.
            ReceiveLook(
                address = model.address,
                request = request,
                onRequest = { request = it },
                note = note,
                onNote = { note = it },
                link = link,
                onCopy = { copyClearing(context, model.address, "address") },
                onShare = { shareReceive(context, model.address) },
                onCopyLink = { link?.let { copyClearing(context, it, "pay link") } },
                ask = ask,
            )
        }
    }
}

/**
 * Shows the model's reclaim note and each empty token account it lists, by mint.
 */
@Composable
fun ReclaimScreen(model: WalletModel) {
    Page {
        TextButton(onClick = { model.back() }) { Text("< Back") }
        Text("Reclaim", style = MaterialTheme.typography.headlineSmall)
        Text("Close empty token accounts and return the rent. Nothing is signed here.", color = muted)
        model.reclaimNote?.let { msg ->
            val tone = if (msg == "Nothing to reclaim.") paper else danger
            Text(msg, color = tone)
        }
        // The note must match this literal exactly for the Retry button to appear.
        if (model.reclaimNote == "Couldn't check empty accounts. Retry.") {
            // Only a failed check offers a retry.
            TextButton(onClick = { model.retryReclaim() }) { Text("Retry") }
        }
        model.reclaimRows.forEach { account ->
            Text(account.mint, modifier = Modifier.fillMaxWidth(), color = paper)
            Text("Empty account", color = muted)
        }
    }
}

/**
 * Sheet that builds a SOL or token send, checks the recipient and amount, and moves between an
 * edit step and a review step through confirming.
 */
@Composable
fun SendSheet(model: WalletModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    var sendTo by remember { mutableStateOf(model.pendingRecipient) }
    var sendAmount by remember { mutableStateOf(model.pendingSendAmount) }
    val initialMint = model.pendingSendMint
    // Index -1 means native SOL. indexOfFirst also gives -1 when the carried mint is not in
    // model.tokens, so an unknown mint falls back to SOL.
    var selectedIndex by remember {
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

    // getOrNull(-1) is null, which selects the SOL path in every value below.
    val picked = model.tokens.getOrNull(selectedIndex)
    val unit = picked?.symbol ?: "SOL"
    // For SOL the spendable text is balanceText with its " SOL" suffix removed; for a token it is
    // the token's uiAmount.
    val spendable = picked?.uiAmount ?: model.balanceText.removeSuffix(" SOL")
    // A token amount that does not parse counts as 0.0.
    val balanceSol = if (picked == null) model.balanceLamports / Solana.LAMPORTS_PER_SOL.toDouble()
                     else picked.uiAmount.toDoubleOrNull() ?: 0.0

    // SOL's own dollar value only; we never fetch prices for other SPL tokens.
    LaunchedEffect(Unit) {
        // Until a price arrives, convertible is false, so USD mode cannot be turned on and no
        // dollar lines show.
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
        // Any edit to the recipient hides an address that was revealed before.
        reveal = false
        val typed = SnsName.domainOf(sendTo)
        // Input that is not a domain clears all lookup state, so an older hit cannot stay on
        // screen.
        if (typed == null) { snsHit = null; snsResolved = null; snsBusy = false; return@LaunchedEffect }
        snsBusy = true
        // A checking hit fills the status line while the lookup is pending, and snsBusy blocks
        // review.
        snsHit = SnsName.checking(typed)
        delay(350) // debounce a lookup per keystroke
        // A new sendTo cancels and restarts this effect; these re-checks also drop a result once
        // the text names a different domain.
        if (SnsName.domainOf(sendTo) != typed) return@LaunchedEffect
        val hit = withContext(Dispatchers.IO) { resolveDomain(typed) }
        if (SnsName.domainOf(sendTo) != typed) return@LaunchedEffect
        snsHit = hit
        // Only a Verified hit gives an address; other kinds still show as status but leave
        // snsResolved null.
        snsResolved = if (hit.kind == SnsName.Kind.Verified) hit.address else null
        snsBusy = false
    }

    // An amount that does not parse counts as 0, which keeps review disabled.
    val amountNum = sendAmount.toDoubleOrNull() ?: 0.0
    val convertible = picked == null && solUsd != null
    // Only SOL is converted from dollars, so with a token picked the amount is always in that
    // token's units.
    val amountSol = if (usdMode && convertible) SendMath.fromUsd(amountNum, solUsd!!) else amountNum
    // The fee message is built from the balance alone, not from the amount.
    val fee = SendMath.feeMessage(model.balanceLamports)

    val snsDomain = SnsName.domainOf(sendTo)
    // Order of choice: a verified domain address, then an address-book entry whose name matches
    // the trimmed input with any case, then the trimmed input itself. Typing "Alice" with the
    // entry ("alice", X) sends to X.
    val toAddress = snsResolved ?: model.addressBook.firstOrNull { it.first.equals(sendTo.trim(), true) }?.second ?: sendTo.trim()
    val status = when {
        // When revealed, the resolved address is added on a second line under the hit's text.
        snsHit != null -> if (reveal && !snsHit?.address.isNullOrBlank()) "${snsHit?.line}\n${snsHit?.address}" else snsHit?.line
        sendTo.isNotBlank() && snsDomain == null && !SendMath.validAddress(toAddress) ->
            "That address does not look like a Solana address."
        else -> null
    }
    // Unregistered and failed lookups, and the bad-address message, count as bad; checking and
    // verified hits do not.
    val statusBad = snsHit?.kind == SnsName.Kind.Unregistered || snsHit?.kind == SnsName.Kind.Failed || (status != null && snsHit == null)
    // Only SOL sends show a remaining balance; a negative value shows as 0 but sets remainBad.
    val remaining = if (picked == null) SendMath.remainingLamports(model.balanceLamports, amountSol) else null

    Overlay {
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
                    // Review opens only if the fresh lookup verified an address; otherwise the
                    // sheet stays on the edit step and shows the new hit.
                    confirming = snsHit != null && snsResolved != null
                }
            },
            onApprove = { model.reviewSend(toAddress, amountSol.toString(), picked) },
            onBack = { confirming = false },
            onCancel = onDismiss
        )
    }
}

/**
 * Shows the pending request in model.approval and nothing when there is none; Approve runs a
 * confirmation before signing.
 */
@Composable
fun ApprovalSheet(model: WalletModel) {
    val p = model.approval ?: return
    // The host must be a FragmentActivity, or this cast throws.
    val ctx = LocalContext.current as FragmentActivity
    // armed resets for each new transaction or batch item; the sign-in checkbox resets only per
    // transaction and starts from model.signInAuto.
    var armed by remember(p.txB64, p.batchIndex) { mutableStateOf(false) }
    var rememberSignIn by remember(p.txB64) { mutableStateOf(model.signInAuto) }
    // Approve stays disabled for a moment after each new request.
    LaunchedEffect(p.txB64, p.batchIndex) {
        armed = false
        delay(1500)
        armed = true
    }
    Overlay {
        VibeeLine("Read this before you approve. I can't tap yes for you.", true)
        Text(p.title, style = MaterialTheme.typography.titleLarge)
        Text(p.origin, color = brass)
        Text("Nothing else can approve this for you.", color = muted)
        model.scoreWarning?.let { WarningBlock(it) }
        Polish.simWarning(p.simLines)?.let { WarningBlock(it) }

        p.preview?.let { prev ->
            prev.solTransfers.firstOrNull()?.let { xfer ->
                Text("${xfer.sol} SOL", style = MaterialTheme.typography.headlineMedium, color = paper)
                // A transfer target is named only when a contact's address matches it exactly;
                // otherwise a shortened address is shown.
                val contact = model.contactRows.firstOrNull { it.address == xfer.to }
                Text(
                    contact?.name?.let { "To $it" } ?: "To ${SolanaRpc.short(xfer.to)}",
                    color = paper
                )
            }
            // The fee shown is the signature fee plus the priority fee, both in lamports.
            val feeLamports = prev.signatureFeeLamports + prev.priorityFeeLamports
            Text("Network fee ${formatSolAmount(feeLamports)} SOL", color = muted)
            Text(p.simLines.isEmpty().let { if (it) "Simulation not available yet." else "Simulation" }, color = brass)

            Line("Fee payer", prev.feePayer.ifBlank { "—" })
            Line("Version", prev.version.ifBlank { "—" })
            if (prev.programIds.isEmpty()) {
                Line("Programs", "—")
            } else {
                prev.programIds.forEach { id ->
                    Line("Program", id)
                }
            }
            prev.solTransfers.forEach { x ->
                Line("SOL", "${x.sol} from ${x.from}")
                Line("To", x.to)
            }
            Line("Priority fee", "${prev.priorityFeeLamports} lamports")
            prev.instructions.forEach { line -> Text(line) }
            prev.findings.forEach { f ->
                if (f.contains(" block") || f.contains("Unknown program")) {
                    WarningBlock(f)
                } else {
                    Text(f, color = muted)
                }
            }
            Text("Simulated balance change", color = brass)
            p.simLines.forEach { line -> Text(line) }
            // A preview that cannot be signed shows its reason here, and canSign below stays false
            // unless a message allows it.
            if (!prev.canSign) WarningBlock(prev.blockReason)
        }

        p.message?.let { m ->
            if (m.showAsHex) {
                WarningBlock(m.warning)
            }
            Text(if (m.showAsHex) "Hex" else "Message", color = brass)
            Text(m.text, fontFamily = FontFamily.Monospace)
            if (m.blocked) WarningBlock(m.blockReason)
            // The remember-sign-in choice is offered only for signMessage requests from
            // SignInMessages.ORIGIN.
            if (p.webMethod == "signMessage" && p.origin == SignInMessages.ORIGIN) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = rememberSignIn,
                        onCheckedChange = { rememberSignIn = it }
                    )
                    Text(
                        "Always allow sign-in messages from ixleria.net",
                        modifier = Modifier.weight(1f),
                        color = paper
                    )
                }
            }
        }

        // Signing needs a signable preview or an unblocked message, and a cluster mismatch
        // overrides both. A request with neither offers only Close.
        val canSign = ((p.preview?.canSign == true) || (p.message?.blocked == false)) && !model.clusterMismatch
        if (canSign) {
            VibeButton(
                onClick = {
                    if (rememberSignIn && p.webMethod == "signMessage" && p.origin == SignInMessages.ORIGIN) {
                        model.allowSignInMessages(true)
                    }
                    model.suppressAutoLock = true
                    if (model.biometricSign && model.biometricSecret.enrolled()) {
                        model.suppressAutoLock = true
                        promptBiometricDecrypt(
                            ctx,
                            model.biometricSecret,
                            { _ ->
                                model.suppressAutoLock = false
                                model.signAfterBiometric()
                            },
                            {
                                model.suppressAutoLock = false
                                // The error text from the prompt is shown through model.message.
                                model.message = it
                            },
                            { model.suppressAutoLock = false }
                        )
                    } else {
                        confirmWithDevice(
                            ctx,
                            "Confirm ${model.cluster}",
                            {
                                model.suppressAutoLock = false
                                model.signAfterBiometric()
                            },
                            {
                                model.suppressAutoLock = false
                                model.message = it
                            }
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = armed && !model.busy
            ) { Text(if (armed) "Approve" else "Wait…") }
        }
        // Always shown, and it calls rejectApproval whether labelled Reject or Close.
        VibeGhostButton(
            onClick = { model.rejectApproval() },
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (canSign) "Reject" else "Close") }
    }
}
