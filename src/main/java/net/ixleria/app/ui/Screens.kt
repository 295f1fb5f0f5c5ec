/*
 * Builds the wallet's Compose screens for creating, backing up, confirming and importing a phrase,
 * the home view, settings, the phrase reveal and several sheets, plus shared layout and clipboard
 * helpers. Every screen takes a WalletModel, reads what it shows from that model, and hands each
 * user action back to it. Screens move between each other by setting model.screen or by calling
 * model methods. Typed text and local switch values live in remember blocks, so they last only
 * while the composable stays in composition. Page and Overlay give each screen a padded, scrolling
 * column, and a set of small accessors read and write the MutableState values of a send sheet.
 */
package net.ixleria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.ixleria.app.wallet.Screen
import net.ixleria.app.wallet.WalletModel
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.material3.OutlinedTextField
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import net.ixleria.app.wallet.SolanaRpc
import androidx.compose.runtime.MutableState
import net.ixleria.app.wallet.SnsName
import android.app.Activity
import android.content.Intent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Switch
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.fragment.app.FragmentActivity
import net.ixleria.app.wallet.AutoLock
import net.ixleria.app.wallet.BuyFlow
import net.ixleria.app.wallet.Feedback
import net.ixleria.app.wallet.PasswordPurpose
import net.ixleria.app.wallet.PriceAlerts
import net.ixleria.app.wallet.PushAlerts
import net.ixleria.app.wallet.SecureLog
import net.ixleria.app.wallet.SiteNotes
import net.ixleria.app.wallet.Solana
import net.ixleria.app.wallet.TxLog
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper

// Opening page: lets the user pick a 12 or 24 word phrase and create a wallet, or go to import.
@Composable
fun WelcomeScreen(model: WalletModel) {
    // Only the two Choice buttons below change this, so it is always 12 or 24 when it reaches
    // startCreate.
    var words by remember { mutableStateOf(12) }
    Page {
        VibeeLine("I'm Vibee. Create a wallet here, or bring one you already have.")
        Text("Vibe Wallet", color = Brass, style = MaterialTheme.typography.headlineLarge)
        Text(
            "Self-custody on Solana. This test build can hold real SOL on mainnet. It has not been audited.",
            color = Muted,
        )
        // Choice draws the selected option as a filled button and the other as a ghost button, so
        // the pair behaves like a two-way toggle driven by the same remembered value.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Choice("12 words", words == 12) { words = 12 }
            Choice("24 words", words == 24) { words = 24 }
        }
        // The button is disabled while model.busy is true, so a second tap cannot start another
        // create while one is running. The spinner at the bottom reads the same flag.
        VibeButton(
            onClick = { model.startCreate(words) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !model.busy,
        ) { Text("Create a wallet") }
        // Import only switches the screen and ignores busy, so it stays tappable even while a
        // create is running.
        VibeGhostButton(
            onClick = { model.screen = Screen.Import },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Import a wallet") }
        if (model.busy) CircularProgressIndicator(color = Brass)
    }
}

/** The recovery phrase, with the four checks. */
@Composable
fun BackupScreen(model: WalletModel) {
    // A null draft phrase becomes an empty list, so the word panel draws nothing instead of
    // failing.
    val words = model.draftPhrase?.split(" ").orEmpty()
    // Each pair is a key stored in model.checklist and the label shown next to its checkbox.
    // Toggling sends only the key, so these keys must match whatever the model compares against.
    val checks = listOf("paper" to "I wrote this on paper", "photo" to "I did not photograph it",
        "cloud" to "It is not in cloud notes", "alone" to "Nobody else has it, and Vibe will never ask for it")

    Page {
        VibeeLine("Write these down. Nobody from Vibe will ever ask for them.", true)
        Text("Write down the recovery phrase", style = MaterialTheme.typography.headlineSmall)
        Text("These words are the only way back to the funds. They stay on this screen.", color = muted)
        Column(
            modifier = Modifier.fillMaxWidth().background(panel, RoundedCornerShape(12.dp)).padding(12.dp),
        ) {
            // The shown number is the zero-based index plus one, so the first word reads "1." and
            // the last of a 24-word phrase reads "24.".
            words.forEachIndexed { i, w ->
                Text("${i + 1}.  $w", fontFamily = FontFamily.Monospace)
            }
        }
        // Checkbox state comes from whether the key is in model.checklist, and toggling goes
        // through the model. The ticks therefore live in the model rather than in this composable.
        for ((key, label) in checks) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = key in model.checklist, onCheckedChange = { model.toggleCheck(key) })
                Text(label, modifier = Modifier.weight(1f))
            }
        }
        // This screen does not disable the button based on the checklist, so any rule about how
        // many boxes must be ticked lives in acceptBackup.
        VibeButton({ model.acceptBackup() }, Modifier.fillMaxWidth()) {
            Text("I have written it down")
        }
    }
}

/**
 * Slots are zero-based word indexes, because the label adds one. For example, slot 4 is shown as
 * "Word #5". The inputs list is built from the slots in the same order, so inputs[i] always
 * belongs to slot i.
 */
@Composable
fun ConfirmScreen(model: WalletModel) {
    // One text field state per requested word, reset whenever the requested slots change.
    val inputs = remember(model.confirmSlots) { model.confirmSlots.map { mutableStateOf("") } }

    Page {
        VibeeLine("Type the words I asked for. That proves the paper backup is real.")
        Text("Confirm the backup", style = MaterialTheme.typography.headlineSmall)
        // Reading the value through the delegate inside composition makes each field recompose
        // when its own state changes.
        model.confirmSlots.forEachIndexed { i, slot ->
            val value by inputs[i]
            OutlinedTextField(
                value = value,
                onValueChange = { inputs[i].value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Word #${slot + 1}") },
                singleLine = true,
            )
        }
        // The typed strings go to the model exactly as entered and in slot order. Trimming and
        // matching rules are up to confirmWords.
        VibeButton(
            onClick = { model.confirmWords(inputs.map { it.value }) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Open the wallet") }
    }
}

@Composable
fun ImportScreen(model: WalletModel) {
    // The phrase stays in this remembered state until the composable leaves composition. This
    // screen does not clear it after calling beginImport.
    var phrase by remember { mutableStateOf("") }

    Page {
        Text("Import a wallet", style = MaterialTheme.typography.headlineSmall)
        Text("12 or 24 English words. This stays on the device.", color = muted)
        // Four minimum lines leave room for a 24-word phrase. The field is not single-line, so
        // pasted text with line breaks is kept as it is.
        OutlinedTextField(
            value = phrase,
            onValueChange = { phrase = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Recovery phrase") },
            minLines = 4,
        )
        // Nothing on this screen counts the words. The 12-or-24 rule stated above is left for
        // beginImport to check.
        VibeButton(
            onClick = { model.beginImport(phrase) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Add this wallet") }
    }
}

/**
 * PullToRefreshBox is an experimental Material3 API, which is why the opt-in is needed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(model: WalletModel) {
    // The refresh indicator follows model.refreshing, so it stays visible until the model clears
    // that flag, not just until onRefresh returns.
    PullToRefreshBox(
        isRefreshing = model.refreshing,
        onRefresh = { model.refresh() },
        modifier = Modifier.fillMaxSize(),
    ) {
        Column {
            // The warning shows only while the backup is neither confirmed nor skipped. Setting
            // either flag hides it.
            if (!model.settings.backupConfirmed && !model.settings.backupSkipped) {
                Text(
                    "Back up the recovery phrase before you receive funds.",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = danger,
                )
            }
            HomeBody(model)
        }
    }
}

/**
 * Each account is a text button. Tapping the active one does nothing, so switchAccount is only
 * called with a different account's id. The active account is marked with a dot, and addresses are
 * shortened with SolanaRpc.short.
 */
@Composable
internal fun accountsRow(model: WalletModel) {
    model.accounts.forEach { account ->
        TextButton(onClick = { if (!account.active) model.switchAccount(account.id) }) {
            Text((if (account.active) "● " else "") + account.name + "  " + SolanaRpc.short(account.address))
        }
    }
}

// Small state accessors that the send sheet uses to read and write its remembered values.

private fun getSendSheetTo(toDelegate: MutableState<String>): String {
    // When called during composition, reading value here registers a snapshot read, so the caller
    // recomposes when this state changes.
    return toDelegate.value
}

/**
 * Writing value on the MutableState is what notifies every composable that reads it. The same
 * shape repeats for each of the send sheet's values below.
 */
private fun setSendSheetTo(toDelegate: MutableState<String>, s: String) {
    val state = toDelegate
    state.value = s
}

private fun getSendSheetAmount(amountDelegate: MutableState<String>): String {
    return amountDelegate.value
}

private fun setSendSheetAmount(amountDelegate: MutableState<String>, s: String) {
    val state = amountDelegate
    state.value = s
}

private fun getSendSheetWhich(whichDelegate: MutableState<Int>): Int {
    return whichDelegate.value
}

private fun setSendSheetWhich(whichDelegate: MutableState<Int>, i: Int) {
    val state = whichDelegate
    state.value = i
}

private fun getSendSheetContactName(contactNameDelegate: MutableState<String>): String {
    return contactNameDelegate.value
}

private fun setSendSheetContactName(contactNameDelegate: MutableState<String>, s: String) {
    val state = contactNameDelegate
    state.value = s
}

private fun getSendSheetUsd(usdDelegate: MutableState<Boolean>): Boolean {
    return usdDelegate.value
}

private fun setSendSheetUsd(usdDelegate: MutableState<Boolean>, z: Boolean) {
    val state = usdDelegate
    state.value = z
}

private fun getSendSheetReview(reviewDelegate: MutableState<Boolean>): Boolean {
    return reviewDelegate.value
}

/**
 * This setter is internal while most of its neighbours are private, so other files in the module
 * can change the review flag directly.
 */
internal fun setSendSheetReview(reviewDelegate: MutableState<Boolean>, z: Boolean) {
    val state = reviewDelegate
    state.value = z
}

/**
 * The price is nullable, and null is stored and returned unchanged when no price is set.
 */
private fun getSendSheetSolPrice(solPriceDelegate: MutableState<Double?>): Double? {
    return solPriceDelegate.value
}

private fun setSendSheetSolPrice(solPriceDelegate: MutableState<Double?>, d: Double?) {
    val state = solPriceDelegate
    state.value = d
}

/**
 * The getter and setter for the resolved value are both internal, so code outside this file can
 * read and write the resolved string.
 */
internal fun getSendSheetResolved(resolvedDelegate: MutableState<String>): String {
    return resolvedDelegate.value
}

internal fun setSendSheetResolved(resolvedDelegate: MutableState<String>, s: String) {
    val state = resolvedDelegate
    state.value = s
}

private fun getSendSheetResolving(resolvingDelegate: MutableState<Boolean>): Boolean {
    return resolvingDelegate.value
}

private fun setSendSheetResolving(resolvingDelegate: MutableState<Boolean>, z: Boolean) {
    val state = resolvingDelegate
    state.value = z
}

/**
 * A null hit is stored as is. Readers must handle the no-hit case themselves.
 */
private fun getSendSheetHit(hitDelegate: MutableState<SnsName.Hit?>): SnsName.Hit? {
    return hitDelegate.value
}

internal fun setSendSheetHit(hitDelegate: MutableState<SnsName.Hit?>, hit: SnsName.Hit?) {
    val state = hitDelegate
    state.value = hit
}

private fun getSendSheetReveal(revealDelegate: MutableState<Boolean>): Boolean {
    return revealDelegate.value
}

private fun setSendSheetReveal(revealDelegate: MutableState<Boolean>, z: Boolean) {
    val state = revealDelegate
    state.value = z
}

/**
 * The sheet keeps no state of its own. Everything it shows comes from the model's connect fields,
 * and both buttons only call the model.
 */
@Composable
fun ConnectSheet(model: WalletModel) {
    Overlay {
        Text("Connect this app?", style = MaterialTheme.typography.titleLarge)
        // The title prefers the app name, then falls back to the origin, then to an empty string
        // when both are null.
        Text(model.connectName ?: model.connectOrigin ?: "", color = paper)
        Text(model.connectOrigin.orEmpty(), color = brass)
        // The icon value is shown as text, and only when it is not null.
        model.connectIcon?.let {
            Text(it, color = muted, style = MaterialTheme.typography.bodySmall)
        }
        // The warning line appears only when the model has marked this connection as unverified.
        if (model.connectUnverified) {
            Text(
                "This identity could not be verified with Digital Asset Links.",
                color = danger,
            )
        }
        // Only the shortened form of the current address is shown here.
        Text(
            "It will see the public address ${SolanaRpc.short(model.address)}. " +
                "Every signature still needs your approval.",
            color = muted,
        )
        VibeButton(
            onClick = { model.approveConnect() },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Connect")
        }
        TextButton(onClick = { model.rejectConnect() }) { Text("Reject") }
    }
}

@Composable
fun SettingsScreen(model: WalletModel) {
    val context = LocalContext.current
    // This field is keyed on model.cluster, so switching networks resets it to empty. It never
    // starts with a previously saved URL.
    var rpc by remember(model.cluster) { mutableStateOf("") }
    var accountName by remember { mutableStateOf("Savings") }
    // One password field serves three actions: the fingerprint switch, "Create account" and "Turn
    // on fingerprint". Each of them clears it after it succeeds.
    var accountPassword by remember { mutableStateOf("") }
    // These two flags make each network switch a two-tap step: the first tap shows a warning and a
    // confirm button, and only the confirm calls chooseCluster.
    var confirmMainnet by remember { mutableStateOf(false) }
    var confirmDevnet by remember { mutableStateOf(false) }
    // Keyed on Unit, this runs once each time Settings enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.refreshSessions() }
    Page {
            Text("Settings", style = MaterialTheme.typography.headlineSmall)
            TextButton(onClick = { model.openHelp() }, modifier = Modifier.fillMaxWidth()) { Text("Help and guide") }
            Text("Theme ${model.look.id} · ${model.look.currency.uppercase()} · balances ${if (model.hideBalance) "hidden" else "shown"}", color = muted)
            Text("Network", color = brass)
            Text("Now showing ${model.cluster}. Mainnet uses real SOL.", color = muted)
            // The mainnet offer is hidden while already on mainnet. Once asked, the warning and
            // the confirm button stay until confirmed, because nothing else resets the flag.
            if (confirmMainnet) {
                Text("Switch to mainnet? This unaudited test build would hold real SOL.", color = danger)
                VibeButton(onClick = { model.chooseCluster("mainnet"); confirmMainnet = false }) { Text("Yes, mainnet") }
            } else if (model.cluster != "mainnet") VibeGhostButton(onClick = { confirmMainnet = true }) { Text("Switch to mainnet") }
            if (confirmDevnet) {
                Text("Switch to devnet? Balances there are play money and can be empty.", color = muted)
                VibeButton(onClick = { model.chooseCluster("devnet"); confirmDevnet = false }) { Text("Yes, devnet") }
            } else if (model.cluster != "devnet") VibeGhostButton(onClick = { confirmDevnet = true }) { Text("Switch to devnet") }
            OutlinedTextField(rpc, { rpc = it }, label = { Text("Custom Solana RPC URL for this device") }, modifier = Modifier.fillMaxWidth())
            // Whatever is typed is passed to setCustomRpc as it is. This screen does no URL check.
            VibeButton(onClick = { model.setCustomRpc(rpc) }) { Text("Save custom RPC") }
            Text("Auto-lock", color = brass)
            Text("Default is 5 minutes. Leaving the app after that also locks. Immediately locks as soon as you leave.", color = muted)
            FlowRow(Modifier.fillMaxWidth()) {
                // Values are minutes. 0 locks as soon as the app is left, and -1 never locks on
                // time.
                // The choice goes through the model, whose state the marker and the lock timer read.
                listOf(0 to "Immediately", 1 to "1 min", 5 to "5 min", 15 to "15 min", 60 to "1 hr", -1 to "Never").forEach { (minutes, label) ->
                    TextButton(onClick = { model.setAutoLock(AutoLock.fromMinutes(minutes)) }) {
                        // fromMinutes is called again for the marker, so the dot appears when its
                        // result equals model.autoLockChoice.
                        Text(if (model.autoLockChoice == AutoLock.fromMinutes(minutes)) "● $label" else "○ $label")
                    }
                }
            }
            Text("Security", color = brass)
            Text("Fingerprint only. Face unlock is not used, including on Samsung phones.", color = muted)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Fingerprint unlock", modifier = Modifier.weight(1f), color = paper)
                // Turning the switch off clears the stored biometric secret. Turning it on needs
                // at least 8 characters in the Vault password field further down, which are then
                // encrypted behind a fingerprint prompt.
                Switch(checked = model.biometricSecret.enrolled(), onCheckedChange = { on ->
                    if (!on) {
                        model.biometricSecret.clear()
                        model.message = "Fingerprint unlock is off."
                    } else {
                        if (accountPassword.length < 8) {
                            model.message = "Type the vault password below, then turn fingerprint on."
                            return@Switch
                        }
                        // The prompt needs a FragmentActivity, so any other context makes the
                        // toggle do nothing.
                        val activity = context as? FragmentActivity ?: return@Switch
                        // Auto-lock is held off while the system prompt is in front, and both the
                        // success and the error callback turn it back on.
                        model.suppressAutoLock = true
                        promptBiometricEncrypt(activity, model.biometricSecret, accountPassword,
                            {
                                model.suppressAutoLock = false
                                // The typed password is cleared only on success, so after an error
                                // it stays in place for another try.
                                accountPassword = ""
                                model.message = "Fingerprint unlock is on."
                            },
                            { model.suppressAutoLock = false; model.message = it })
                    }
                })
            }
            // isSystemInDarkTheme is composable, so it is read here during composition and the
            // captured value is used inside onClick.
            val systemDark = isSystemInDarkTheme()
            TextButton(onClick = { model.useSystemTheme(systemDark) }) {
                Text("Theme: match my phone (${model.look.id})")
            }

            Text("Price move alerts", color = brass)
            Text("Default 5% over 24 hours. SOL and watched tokens. Checked with the 15 minute poll, not instant push.", color = muted)
            FlowRow(Modifier.fillMaxWidth()) {
                // The dot marks the entry equal to settings.priceMove, and each label is the raw
                // value followed by "%".
                PriceAlerts.MOVES.forEach {
                    TextButton(onClick = { model.settings.setPriceMove(it) }) {
                        Text((if (model.settings.priceMove == it) "● " else "○ ") + it + "%")
                    }
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Fingerprint on each signature", modifier = Modifier.weight(1f), color = paper)
                Switch(checked = model.biometricSign, onCheckedChange = { on -> model.chooseBiometricSign(on) })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Hide balance on the home widget", modifier = Modifier.weight(1f), color = paper)
                // The switch writes both the model field it reads and the settings field, which
                // keeps the two in step.
                Switch(checked = model.hideBalance, onCheckedChange = {
                    model.hideBalance = it
                    model.settings.hideBalance = it
                })
            }
            TextButton(onClick = { model.openThemes() }) { Text("Themes and fx") }
            TextButton(onClick = { model.openSites() }) { Text("Phishing site list") }
            TextButton(onClick = { model.screen = Screen.Wallets }) { Text("Multiple wallets") }
            TextButton(onClick = { model.screen = Screen.Pnl }) { Text("Portfolio and P/L") }
            TextButton(onClick = { model.screen = Screen.Contacts }) { Text("Address book") }
            // Transaction rows for the current address are loaded before the screen changes, so
            // Activity has its rows on its first draw.
            TextButton(onClick = { model.txRows = TxLog(context).all(model.address); model.screen = Screen.Activity }) { Text("Activity") }
            TextButton(onClick = { model.screen = Screen.Check }) { Text("Vibe Check, paste a coin get checks") }
            TextButton(onClick = { model.openCopyTrading() }) { Text("Copy trading from public reads") }
            TextButton(onClick = { model.openRequest() }) { Text("Under the Sea, LP, orders, and pool launcher") }
            TextButton(onClick = { model.openDca("", "") }) { Text("DCA, recurring buys") }
            Text("Notifications", color = brass)
            Text(
                "Instant alerts is push for releases, news, and alert digests. " +
                    "Price checks still run about every 15 minutes, and they only buzz immediately when the digest is set to Instant. " +
                    "Turning this on asks for notification permission. It does not ask at first launch.",
                color = muted
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Button haptics", modifier = Modifier.weight(1f), color = paper)
                // The local switch state is seeded once from settings and then written through on
                // each toggle. The same pattern is used by the later switches, so a change made to
                // settings elsewhere shows only after this screen is recomposed from scratch.
                var haptics by remember { mutableStateOf(model.settings.haptics) }
                Switch(checked = haptics, onCheckedChange = { on -> haptics = on; model.settings.haptics = on })
            }
            Text("A tick on taps, a confirm on copy and a successful send. Stays quiet when the phone's haptic setting is off.", color = muted)
            // The switch starts on only when the system also allows notifications.
            val systemOn = SiteNotes.state(context) == "granted"
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Instant alerts", modifier = Modifier.weight(1f), color = paper)
                var push by remember { mutableStateOf(model.settings.pushEnabled && systemOn) }
                // Turning the switch off reports false without asking Android. Turning it on asks
                // for permission and sets the switch from the answer, so a denial leaves it off.
                Switch(checked = push, onCheckedChange = { on ->
                    if (!on) { push = false; model.onPushPermission(false) }
                    else {
                        val activity = context as? FragmentActivity ?: return@Switch
                        SiteNotes.request(activity, true) { grant ->
                            val granted = grant == "granted"
                            push = granted
                            model.onPushPermission(granted)
                        }
                    }
                })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Price alerts", modifier = Modifier.weight(1f), color = paper)
                var prices by remember { mutableStateOf(model.settings.notifyPrices) }
                Switch(checked = prices, onCheckedChange = { on -> prices = on; model.settings.notifyPrices = on })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Sync alerts across devices", modifier = Modifier.weight(1f), color = paper)
                var sync by remember { mutableStateOf(model.settings.alertSync) }
                // Turning sync on stores the flag and starts a sync at once. Turning it off only
                // stores the flag.
                Switch(checked = sync, onCheckedChange = { on ->
                    sync = on
                    model.settings.alertSync = on
                    if (on) model.syncAlerts()
                })
            }
            Text("Off until you turn it on. The phone signs a short message with the vault. No key leaves this device.", color = muted)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Incoming SOL", modifier = Modifier.weight(1f), color = paper)
                var payments by remember { mutableStateOf(model.settings.notifyPayments) }
                Switch(checked = payments, onCheckedChange = { on -> payments = on; model.settings.notifyPayments = on })
            }
            // This button asks for notification permission whatever the switches show. It reports
            // the answer to the model and explains it in a message.
            VibeGhostButton(onClick = {
                val activity = context as? FragmentActivity ?: return@VibeGhostButton
                SiteNotes.request(activity, true) { grant ->
                    val granted = grant == "granted"
                    model.onPushPermission(granted)
                    model.message = if (granted) "Notifications are on." else "Notifications stay off until Android allows them."
                }
            }) { Text("Allow Android notifications") }
            // The preset a one-tap Buy spends.
            Text("Default buy", color = brass)
            Text("One-tap Buy spends this much SOL. You still approve the swap.", color = muted)
            Row(verticalAlignment = Alignment.Top) {
                BuyFlow.choices.forEach { sol ->
                    TextButton(onClick = { model.setDefaultBuy(sol) }) {
                        // The stored default is in lamports and is turned into SOL to compare with
                        // each choice string. For example, 250,000,000 lamports divided by
                        // 1,000,000,000 is 0.25, which matches the choice "0.25". Choices that are
                        // not numeric parse to null and are never marked.
                        val current = model.defaultBuyLamports / Solana.LAMPORTS_PER_SOL.toDouble()
                        Text((if (sol.toDoubleOrNull() == current) "● " else "○ ") + sol + " SOL")
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Follow Vibe Man", modifier = Modifier.weight(1f), color = paper)
                var follow by remember { mutableStateOf(model.settings.followVibeMan) }
                Switch(checked = follow, onCheckedChange = { on -> follow = on; model.settings.followVibeMan = on })
            }
            Text("Not financial advice. Buy the same only opens a swap. Nothing is copied or signed until you approve.", color = muted)
            Row(verticalAlignment = Alignment.CenterVertically) {
                var practice by remember { mutableStateOf(model.settings.practice) }
                Text(if (practice) "Practice is on" else "Go live", modifier = Modifier.weight(1f), color = paper)
                Switch(checked = practice, onCheckedChange = { on -> practice = on; model.settings.practice = on })
            }
            Text("Practice. Not financial advice. No real signing.", color = muted)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Show address on receipts", modifier = Modifier.weight(1f), color = paper)
                var receiptAddress by remember { mutableStateOf(model.settings.receiptAddress) }
                Switch(checked = receiptAddress, onCheckedChange = { on -> receiptAddress = on; model.settings.receiptAddress = on })
            }
            Text("Receipts link to app-site.example. The address stays off unless this is on. Streak ${model.settings.checkStreak}.", color = muted)
            Text("Vibe fee 0.5% is included on every swap.", color = muted)
            Text("Alert digest", color = brass)
            Text("Instant sends each one. Hourly and daily fold them into one note. Quiet hours still hold them.", color = muted)
            Row(verticalAlignment = Alignment.Top) {
                // The digest mode is stored as one of the three string ids, and the dot marks the
                // id equal to settings.digestMode.
                listOf("instant" to "Instant", "hourly" to "Hourly", "daily" to "Daily").forEach { (id, label) ->
                    TextButton(onClick = { model.settings.digestMode = id }) {
                        Text((if (model.settings.digestMode == id) "● " else "○ ") + label)
                    }
                }
            }
            Text("Per coin today: ${model.settings.alertCoinCap}", color = muted)
            Row(verticalAlignment = Alignment.Top) {
                listOf(1, 3, 5).forEach { n ->
                    TextButton(onClick = { model.settings.alertCoinCap = n }) {
                        Text((if (model.settings.alertCoinCap == n) "● " else "○ ") + n)
                    }
                }
            }

            Text("Alerts", color = brass)
            Text("New Vibeman calls and price alerts check about every minute while the app is open, and at least every 15 minutes in the background.", color = muted)
            Row(verticalAlignment = Alignment.Top) {
                // Quiet hours are passed as minutes since midnight, with -1 for both meaning no
                // quiet window. For example, 22*60 = 1320 and 7*60 = 420 give a window that
                // crosses midnight.
                TextButton(onClick = { model.setQuiet(-1, -1) }) { Text("Alerts all day") }
                TextButton(onClick = { model.setQuiet(22 * 60, 7 * 60) }) { Text("Quiet 10pm to 7am") }
            }
            // This is a second Unit-keyed effect, so it also runs once per entry into composition.
            // It refreshes alerts first, then re-applies each auto-exit target kept in settings.
            LaunchedEffect(Unit) {
                model.refreshAlerts()
                PriceAlerts.autoExitTargets(model.settings).forEach { (mint, target) ->
                    model.restoreAutoExit(mint, target)
                }
            }
            if (model.alerts.isEmpty()) {
                Text("No alerts yet. Watch a token and Vibe will tell you when the price moves.", color = muted)
                TextButton(onClick = { model.screen = Screen.Web }) { Text("Open Universe") }
            } else for (alert in model.alerts) {
                Row(verticalAlignment = Alignment.Top) {
                    // A blank symbol falls back to the first four characters of the mint. The
                    // percent is cut to an integer, so 7.9 shows as "7%", and the target is added
                    // only when it is set.
                    val symbol = alert.symbol.ifBlank { alert.mint.take(4) }
                    val percent = alert.percent?.let { "${it.toInt()}%" } ?: ""
                    val target = alert.target?.let { " target $it" } ?: ""
                    Text("$symbol  $percent$target", modifier = Modifier.weight(1f))
                    // Sell and Buy get the alert's own symbol even when it is blank. The fallback
                    // above is used only for display.
                    TextButton(onClick = { model.openSell(alert.mint, alert.symbol) }) { Text("Sell") }
                    TextButton(onClick = { model.openBuy(alert.mint, alert.symbol) }) { Text("Buy more") }
                    TextButton(onClick = { model.removeAlert(alert.mint) }) { Text("Stop") }
                }
            }
            TextButton(onClick = { model.resetCoach() }) { Text("Replay the walkthrough") }
            Text("Accounts", color = brass)
            OutlinedTextField(accountName, { accountName = it }, label = { Text("New account name") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(accountPassword, { accountPassword = it }, label = { Text("Vault password") }, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
            // The password field is cleared right after addAccount is called, whatever the result.
            VibeButton(onClick = { model.addAccount(accountName, accountPassword); accountPassword = "" }) { Text("Create account") }
            val activity = LocalContext.current as FragmentActivity
            // Unlike the switch above, this path has the model check the password first and starts
            // the fingerprint prompt only from inside checkPassword's callback.
            VibeGhostButton(onClick = {
                model.suppressAutoLock = true
                model.checkPassword(accountPassword) {
                    promptBiometricEncrypt(activity, model.biometricSecret, accountPassword,
                        {
                            model.suppressAutoLock = false
                            accountPassword = ""
                            model.message = "Fingerprint unlock is on. Password still works."
                        },
                        { model.suppressAutoLock = false; model.message = it })
                }
            }) { Text("Turn on fingerprint with this password") }
            Text("Built-in (Vibe Network)", color = brass)
            Text("app-site.example, www.app-site.example, and swap-site.example. The public address is already connected. Signing still asks every time.", color = muted)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Auto-connect Vibe Network sites", modifier = Modifier.weight(1f), color = paper)
                Switch(checked = model.autoConnectOn, onCheckedChange = { model.setAutoConnect(it) })
            }

            Text("Vibe account", color = brass)
            // The linked state is judged only by whether the stored token is blank, and that same
            // test picks the button label below.
            Text(if (model.settings.vibeToken.isBlank()) "Sign in with this wallet to sync favorites and alerts. The message does not move funds." else "This wallet is linked. Favorites ${model.watchlist.size}.", color = muted)
            VibeButton(onClick = { model.refreshLinkedAccount() }, modifier = Modifier.fillMaxWidth()) { Text(if (model.settings.vibeToken.isBlank()) "Sign in with this wallet" else "Refresh linked account") }
            Text("Connected apps", color = brass)
            Text("A connection lasts ${model.settings.sessionDays} days. Signing still asks every time.", color = muted)
            Row(verticalAlignment = Alignment.Top) {
                TextButton(onClick = { model.setSessionDays(1) }) { Text("1 day") }
                TextButton(onClick = { model.setSessionDays(7) }) { Text("7 days") }
                TextButton(onClick = { model.setSessionDays(30) }) { Text("30 days") }
            }
            // "Revoke all" is offered only when at least one site is connected. Each site row then
            // has its own revoke button.
            if (model.connectedSites.isEmpty()) Text("None", color = muted)
            else TextButton(onClick = { model.revokeAllSites() }) { Text("Revoke all") }
            for (site in model.connectedSites) {
                Row(verticalAlignment = Alignment.Top) {
                    Text(site, modifier = Modifier.weight(1f))
                    TextButton(onClick = { model.revokeSite(site) }) { Text("Revoke") }
                }
            }
            // Both actions go through requestUnlock with a purpose, so this screen never handles
            // the phrase or the old password itself.
            VibeButton(onClick = { model.requestUnlock(PasswordPurpose.Reveal) }) { Text("Reveal recovery phrase") }
            VibeButton(onClick = { model.requestUnlock(PasswordPurpose.Change) }) { Text("Change vault password") }
            // Auto-lock is held off before the chooser opens, so leaving the app to share does not
            // lock the wallet. Nothing on this screen turns it back on.
            VibeGhostButton(onClick = {
                val send = Intent(Intent.ACTION_SEND)
                    .setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                        SecureLog.export())
                model.suppressAutoLock = true
                context.startActivity(Intent.createChooser(send, "Copy diagnostics"))
            }) { Text("Copy diagnostics") }
            VibeGhostButton(onClick = { model.replayTour() }, modifier = Modifier.fillMaxWidth()) { Text("Replay the welcome tour") }
            Text("About", color = brass)
            Text("Vibe Wallet 1.0.0-beta18. Not audited. Not published.", color = muted)
            Text(PushAlerts.status(), color = muted)
            TextButton(onClick = { model.changelogOpen = true }) { Text("What's new in this version") }
            // Opt-in only.
            var crash by remember { mutableStateOf(model.settings.crashOptIn) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Send crash reports", modifier = Modifier.weight(1f), color = paper)
                Switch(checked = crash, onCheckedChange = {
                    crash = it
                    model.settings.crashOptIn = it
                    model.message = if (it) "Crash reports turn on the next time the app starts." else "Crash reports are off."
                })
            }
            Text("Reports are opt-in. They leave out addresses, balances, and keys.", color = muted)
            // This uses the same share-sheet pattern as the diagnostics button, with a fixed
            // subject and the text from Feedback.text.
            VibeGhostButton(onClick = {
                val send = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, "Vibe Wallet beta")
                    .putExtra(Intent.EXTRA_TEXT,
                        Feedback.text(context))
                model.suppressAutoLock = true
                context.startActivity(Intent.createChooser(send, "Send beta feedback"))
            }) { Text("Send beta feedback") }
            // The offer shows only while updateOffer is not null, and dismissing it sets the field
            // back to null.
            model.updateOffer?.let { offer ->
                Text(offer, color = paper)
                TextButton(onClick = { model.updateOffer = null }) { Text("Dismiss") }
            }
            TextButton(onClick = { model.screen = Screen.Web }) { Text("Done") }
    }
}

@Composable
fun RevealScreen(model: WalletModel) = Page {
    Text("Recovery phrase", style = MaterialTheme.typography.headlineSmall)
    Text("These words stay on this phone. Nobody from Lumen will ask for them.", color = muted)
    Text(model.revealedPhrase.orEmpty(), fontFamily = FontFamily.Monospace)
    VibeButton({ model.clearReveal() }, Modifier.fillMaxWidth()) { Text("Done") }
}

@Composable
fun Page(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

@Composable
fun UpdateSheet(model: WalletModel, onClose: () -> Unit) = Overlay {
    Text("Update", style = MaterialTheme.typography.titleLarge)
    Text(
        model.updateOffer ?: "A new Lumen release is out. This phone will show the version here after it checks lumen.example.",
        color = paper,
    )
    VibeButton(onClose, Modifier.fillMaxWidth()) { Text("Done") }
}

@Composable
fun ChangelogSheet(onClose: () -> Unit) = Overlay {
    Text("What's new", style = MaterialTheme.typography.titleLarge)
    Text("1.0.0-beta18", color = brass)
    Text("Screenshots stay off the seed, unlock, export, and approval screens. Auto-lock is 5 minutes by default and also locks after you leave. A backup check asks for 3 words once the balance is about $100, or after the first receive. Every approval shows the simulated balance change. Instant alerts can arrive from Lumen.")
    Text("0.8.8", color = brass)
    Text("The test-build banner is gone. Sign-in messages from lumen.example can be remembered. Scrolling up no longer reloads the page.")
    Text("0.8.7", color = brass)
    Text("Pull to refresh only runs when the page is already at the top.")
    VibeButton(onClose, Modifier.fillMaxWidth()) { Text("Done") }
}

@Composable
internal fun Overlay(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(ink).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

@Composable
internal fun Line(label: String, value: String) {
    Text(label, color = brass, style = MaterialTheme.typography.labelMedium)
    Text(value, fontFamily = FontFamily.Monospace)
}

@Composable
internal fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    if (selected) VibeButton(onClick) { Text(label) } else VibeGhostButton(onClick) { Text(label) }
}

fun copyClearing(context: Context, text: String, label: String) {
    // If the clipboard service is null, the copy, the haptic's effect on the clipboard and the
    // later clear are all skipped together through the safe calls.
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    clipboard?.setPrimaryClip(ClipData.newPlainText(label, text))
    // The confirm haptic uses the activity's decor view. When the context is not an Activity, a
    // null view is passed.
    VibeFeel.play((context as? Activity)?.window?.decorView, "confirm")
    // Clear the clipboard 30 seconds after copying.
    Handler(Looper.getMainLooper()).postDelayed({ clipboard?.clearPrimaryClip() }, 30_000)
}
