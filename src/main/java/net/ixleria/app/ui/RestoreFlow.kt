/*
 * Runs a five-step recovery-phrase restore screen: intro, word entry, optional passphrase and
 * derivation path, address preview, then a new vault password. RestoreFlow keeps all input in
 * remembered state, while the step composables only display it and report edits through callbacks.
 * The word list is loaded from WalletModel on entry and drives validation, error marks and
 * suggestions. After the advanced step, previewRestore fills restoreAddress, restoreSol and
 * restoreNote for the preview. restoreFromPhrase then performs the restore, and once restoreDone
 * turns true the entered secrets are wiped and a completion view replaces the steps.
 */
package net.ixleria.app.ui

import android.content.ClipboardManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.ixleria.app.wallet.PhraseInput
import net.ixleria.app.wallet.WalletModel
import net.ixleria.core.formatSolAmount
import net.ixleria.core.validateMnemonic

/**
 * The two derivation paths the advanced step offers as chips; the first is also the starting value
 * of path.
 */
private val PhantomPath = "m/44'/501'/0'/0'"
private val NextPath = "m/44'/501'/1'/0'"
/**
 * A fixed colour used only for the "Checksum matches." text, independent of the current
 * LocalVibeLook.
 */
private val GateOk = Color(0xFF16C784)

/**
 * These getters read LocalVibeLook.current on every access, so they can only be used inside
 * composable code and follow theme changes on recomposition.
 */
private val GateBg @Composable get() = LocalVibeLook.current.bg
private val GateSurface @Composable get() = LocalVibeLook.current.surface
/**
 * Internal rather than private, unlike the other colour getters here, so code elsewhere in the
 * module can use the accent too.
 */
internal val GateAccent @Composable get() = LocalVibeLook.current.accent
private val GateAccent2 @Composable get() = LocalVibeLook.current.accent2
private val GateText @Composable get() = LocalVibeLook.current.text
private val GateMuted @Composable get() = LocalVibeLook.current.muted
private val GateDanger @Composable get() = LocalVibeLook.current.danger

/// Restores the wallet from a recovery phrase in five steps: intro, words, advanced options,
/// address preview and a new vault password.
@Composable
fun RestoreFlow(model: WalletModel, onClose: () -> Unit) {
    // Step indices run 0 to 4, and the Back button steps down one at a time.
    var step by remember { mutableIntStateOf(0) } // 0 intro, 1 words, 2 advanced, 3 preview, 4 password
    var count by remember { mutableIntStateOf(12) }
    // All 24 fields always exist, so switching between 12 and 24 words keeps what was typed beyond
    // word 12; only the first count fields are validated and joined.
    val fields = remember { mutableStateListOf(*Array(24) { "" }) }
    // One FocusRequester per field, in the same index order as fields.
    val focus = remember { List(24) { FocusRequester() } }
    // One reveal flag is shared by the word fields and the password fields.
    var reveal by remember { mutableStateOf(false) }
    // Index of the last focused word field; it chooses the text that suggestions come from and the
    // field a tapped suggestion fills.
    var focused by remember { mutableIntStateOf(0) }
    var advanced by remember { mutableStateOf(false) }
    var passphrase by remember { mutableStateOf("") }
    var path by remember { mutableStateOf(PhantomPath) }
    // Error text shown under the password fields; each press of Next sets it back to null.
    var local by remember { mutableStateOf<String?>(null) }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    val words = model.wordList
    // Set copy of the word list for fast membership checks, rebuilt only when the list instance
    // changes.
    val dictionary = remember(words) { words.toSet() }

    // Blanks all 24 words, the passphrase and both password entries; count, path and step are left
    // unchanged.
    fun wipe() {
        for (i in fields.indices) fields[i] = ""
        passphrase = ""
        password = ""
        confirm = ""
    }

    // Keyed on Unit, so the word list is requested once when the flow enters composition.
    LaunchedEffect(Unit) { model.loadWordList() }
    // Re-runs whenever restoreDone changes, and wipes the entered secrets as soon as it becomes
    // true.
    LaunchedEffect(model.restoreDone) {
        if (model.restoreDone) {
            wipe()
        }
    }

    // Both values are recomputed on every recomposition from the first count fields.
    val joined = PhraseInput.joined(fields.take(count))
    // Until the word list has loaded no index is flagged, so blank or partly typed fields show no
    // error in the meantime.
    val invalid = if (dictionary.isEmpty()) emptySet() else PhraseInput.invalidIndexes(fields.take(count), dictionary)

    Box(Modifier.fillMaxSize().background(GateBg)) {
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        ) {
            // Back and Cancel and the step counter are hidden once the restore has finished.
            if (!model.restoreDone) {
                TextButton({
                    // Cancel on the intro step wipes the input and clears any earlier preview
                    // before leaving; on later steps the button only goes back one step.
                    if (step == 0) {
                        wipe()
                        model.clearRestorePreview()
                        onClose()
                    } else {
                        step--
                    }
                }) { Text(if (step == 0) "Cancel" else "Back", color = GateAccent) }
                Text("Step ${step + 1} of 5", color = GateMuted, fontSize = 12.sp)
            }

            when (step) {
                0 -> Intro(onNext = { step = 1 })

                1 -> Words(
                    count = count,
                    fields = fields,
                    focus = focus,
                    reveal = reveal,
                    focused = focused,
                    invalid = invalid,
                    dictionary = words,
                    onCount = { count = it },
                    onReveal = { reveal = !reveal },
                    onFocus = { focused = it },
                    onWord = { index, value ->
                        focused = index
                        val clean = value.lowercase().filter { it.isLetter() || it.isWhitespace() }
                        // Several words typed into one field are spread over the following fields.
                        if (clean.any(Char::isWhitespace)) {
                            // Several words go into consecutive fields from index on, and anything
                            // past field 24 is discarded. Example: count 12, index 10, four words
                            // fill fields 10 to 13 and focus moves to min(14, 11) = 11.
                            val parts = PhraseInput.split(clean)
                            for ((offset, word) in parts.withIndex()) {
                                if (index + offset < 24) fields[index + offset] = word
                            }
                            val next = (parts.size + index).coerceAtMost(count - 1)
                            focus.getOrNull(next)?.requestFocus()
                        } else {
                            // A single word stays in its own field; focus moves on only when the
                            // word is a complete dictionary word that starts no longer one, and a
                            // later field exists within count.
                            fields[index] = clean
                            if (clean in dictionary && dictionary.none { it != clean && it.startsWith(clean) } &&
                                index + 1 < count
                            ) focus[index + 1].requestFocus()
                        }
                    },
                    onPaste = { raw ->
                        val parts = PhraseInput.split(raw)
                        for (i in 0 until 24) fields[i] = parts.getOrElse(i) { "" }
                        if (parts.size > 12) count = 24
                    },
                )

                // Hiding the passphrase field does not clear passphrase, so whatever was typed is
                // still passed to previewRestore and restoreFromPhrase.
                2 -> Advanced(
                    open = advanced,
                    passphrase = passphrase,
                    path = path,
                    onToggle = { advanced = !advanced },
                    onPass = { passphrase = it },
                    onPath = { path = it },
                )

                // Preview reads restoreAddress, restoreSol and restoreNote, which were filled by
                // the previewRestore call made when leaving step 2.
                3 -> Preview(model)

                // The password fields disappear once the restore succeeds, leaving only the
                // completion view.
                4 -> if (!model.restoreDone) {
                    PasswordStep(
                        password = password,
                        confirm = confirm,
                        reveal = reveal,
                        local = local,
                        onPass = { password = it },
                        onConfirm = { confirm = it },
                        onReveal = { reveal = !reveal },
                    )
                }
            }

            // The status line under the words shows one message in this order: loading, missing or
            // unknown words, checksum result.
            if (step == 1 && !model.restoreDone) {
                val ready = fields.take(count).all(String::isNotBlank) && invalid.isEmpty() && dictionary.isNotEmpty()
                // validateMnemonic runs only when every field is filled with a known word, because
                // && stops at the first false.
                val checksumOk = ready && validateMnemonic(joined)
                Text(
                    when {
                        dictionary.isEmpty() -> "Loading the word list…"
                        !ready -> "Enter all $count words."
                        checksumOk -> "Checksum matches."
                        else -> "Those words are not a valid recovery phrase."
                    },
                    color = if (checksumOk) GateOk else GateMuted,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }

            if (step < 4 && (step != 4 || !model.restoreDone)) {
                val canAdvance = when (step) {
                    // Leaving the words step requires a loaded word list, no flagged words and a
                    // phrase that passes validateMnemonic. Leaving the preview step requires a
                    // non-blank derived address.
                    1 -> dictionary.isNotEmpty() && invalid.isEmpty() && validateMnemonic(joined)
                    3 -> model.restoreAddress.isNotBlank()
                    else -> true
                }
                GradientNext(
                    label = if (step == 3) "This is my wallet" else "Next",
                    enabled = canAdvance,
                ) {
                    // Any earlier password mismatch message is cleared whenever Next is pressed.
                    local = null
                    when (step) {
                        // Going from step 2 to step 3 starts the preview with the current phrase,
                        // passphrase and path. Going Back to step 2 and pressing Next again builds
                        // a new preview from the edited values.
                        2 -> {
                            model.previewRestore(joined, passphrase, path)
                            step = 3
                        }
                        3 -> step = 4
                        else -> step++
                    }
                }
            }
            // The restore button is enabled only when the password has at least 8 characters,
            // matches the confirmation and the model is not busy.
            if (step == 4 && !model.restoreDone) {
                GradientNext(
                    label = "Restore wallet",
                    enabled = password.length >= 8 && password == confirm && !model.busy,
                ) {
                    if (password != confirm) {
                        local = "Those passwords don't match."
                    } else {
                        model.restoreFromPhrase(joined, password, passphrase, path)
                    }
                }
            }

            // The completion view shows the restored address and the backup location reported by
            // the model; Continue hands control back through finishRestore.
            if (model.restoreDone) {
                Text("Wallet restored", color = GateText, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Text(model.restoreAddress, color = GateMuted, modifier = Modifier.padding(top = 8.dp))
                Text("The old vault backup is kept in ${model.restoreBackup}.", color = GateMuted, modifier = Modifier.padding(top = 8.dp))
                GradientNext("Continue", enabled = true) { model.finishRestore() }
            }
            // Any model message is shown at the bottom of every step, including the completion
            // view.
            model.message?.let { Text(it, color = GateDanger, modifier = Modifier.padding(top = 8.dp)) }
        }
    }
}

@Composable
private fun Intro(onNext: () -> Unit) {
    // The intro only displays text; onNext is never called here, so the shared Next button below
    // moves the flow on.
    Text("Restore this wallet", color = GateText, fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = MaterialTheme.typography.headlineLarge.fontFamily)
    Text(
        "This rebuilds the wallet this phone opens from your 12 or 24 word recovery phrase. Nothing is written until you confirm the address and set a new password.",
        color = GateMuted,
        modifier = Modifier.padding(top = 12.dp),
    )
    Text(
        "The vault already on this phone is copied to a backup folder first. That copy is not deleted.",
        color = GateMuted,
        modifier = Modifier.padding(top = 12.dp),
    )
    Text(
        "Never share your recovery phrase. Vibe will never ask for it in a message, call, or email.",
        color = GateText,
        modifier = Modifier.padding(top = 12.dp),
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Words(
    count: Int,
    fields: List<String>,
    focus: List<FocusRequester>,
    reveal: Boolean,
    focused: Int,
    invalid: Set<Int>,
    dictionary: List<String>,
    onCount: (Int) -> Unit,
    onReveal: () -> Unit,
    onFocus: (Int) -> Unit,
    onWord: (Int, String) -> Unit,
    onPaste: (String) -> Unit,
) {
    val context = LocalContext.current
    Text("Recovery phrase", color = GateText, fontSize = 30.sp, fontWeight = FontWeight.Bold)
    FlowRow(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The count chips change only which fields are shown and checked; the field contents stay
        // as they are.
        ChoiceChip("12 words", count == 12) { onCount(12) }
        ChoiceChip("24 words", count == 24) { onCount(24) }
        TextButton(onReveal) { Text(if (reveal) "Hide" else "Show") }
    }
    TextButton({
        // Paste reads the first clipboard item as text, or an empty string when there is none, and
        // clears the clipboard after handing the text to onPaste.
        val clip = context.getSystemService(ClipboardManager::class.java)
        val raw = clip?.primaryClip?.getItemAt(0)?.text?.toString().orEmpty()
        // onPaste fills all 24 fields from the pasted words and blanks the rest; more than 12
        // words switches count to 24, and 12 or fewer leaves count unchanged.
        onPaste(raw)
        clip?.clearPrimaryClip()
    }) { Text("Paste") }

    Column(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Fields are laid out two per row, so 12 words give 6 rows; minOf keeps the last row
        // within count.
        for (rowStart in 0 until count step 2) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (index in rowStart until minOf(rowStart + 2, count)) {
                    InkField(
                        value = fields[index],
                        onValue = { onWord(index, it) },
                        label = "Word ${index + 1}",
                        modifier = Modifier.weight(1f).focusRequester(focus[index]).onFocusChanged {
                            // The focused index is reported back so suggestions follow the field
                            // being edited.
                            if (it.isFocused) onFocus(index)
                        },
                        placeholder = "word",
                        hidden = !reveal,
                        ime = if (index == count - 1) ImeAction.Done else ImeAction.Next,
                        onDone = {
                            if (index + 1 < count) focus[index + 1].requestFocus()
                        },
                        invalid = index in invalid,
                    )
                }
            }
        }
    }

    // Suggestions are built from the text of the focused field; tapping one sends it through
    // onWord for that field, and focus moves to the next field within count.
    val suggestions = PhraseInput.suggestions(fields.getOrNull(focused).orEmpty(), dictionary)
    if (suggestions.isNotEmpty()) {
        FlowRow(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (word in suggestions) {
                Text(
                    word,
                    color = GateText,
                    modifier = Modifier
                        .background(GateSurface, RoundedCornerShape(12.dp))
                        .clickable { onWord(focused, word); if (focused + 1 < count) focus[focused + 1].requestFocus() }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
        }
    }
}

@Composable
private fun Advanced(
    open: Boolean,
    passphrase: String,
    path: String,
    onToggle: () -> Unit,
    onPass: (String) -> Unit,
    onPath: (String) -> Unit,
) {
    Text("Advanced", color = GateText, fontSize = 30.sp, fontWeight = FontWeight.Bold)
    Text("Leave this closed unless this phrase was created with an extra passphrase.", color = GateMuted, modifier = Modifier.padding(top = 8.dp))
    TextButton(onToggle) {
        // The toggle only shows or hides the passphrase input; it does not change the value
        // itself.
        Text(if (open) "Hide passphrase" else "BIP39 passphrase", color = GateAccent)
    }
    if (open) {
        InkField(
            value = passphrase,
            onValue = onPass,
            label = "BIP39 passphrase",
            modifier = Modifier.padding(top = 8.dp),
            placeholder = "Leave blank if you have none",
        )
    }

    Text("Derivation path", color = GateMuted, modifier = Modifier.padding(top = 12.dp))
    // Exactly one chip appears selected when path equals one of the two constants.
    ChoiceChip("Phantom  $PhantomPath", path == PhantomPath) { onPath(PhantomPath) }
    Spacer(Modifier.height(8.dp))
    ChoiceChip("Account 1  $NextPath", path == NextPath) { onPath(NextPath) }
}

@Composable
private fun Preview(model: WalletModel) {
    Text("Is this your wallet?", color = GateText, fontSize = 30.sp, fontWeight = FontWeight.Bold)
    // The address is blank until previewRestore has produced one, so a checking message is shown
    // in its place.
    Text(model.restoreAddress.ifBlank { "Checking the address…" }, color = GateText, modifier = Modifier.padding(top = 12.dp))
    // restoreSol is converted to ULong before formatting; a null value shows that no balance is
    // loaded.
    Text(
        model.restoreSol?.let { "${formatSolAmount(it.toULong())} SOL on mainnet" } ?: "Balance not loaded.",
        color = GateMuted,
        modifier = Modifier.padding(top = 8.dp),
    )
    // restoreNote is shown in the danger colour only when the preview produced one.
    model.restoreNote?.let { Text(it, color = GateDanger, modifier = Modifier.padding(top = 8.dp)) }
}

@Composable
private fun PasswordStep(
    password: String,
    confirm: String,
    reveal: Boolean,
    local: String?,
    onPass: (String) -> Unit,
    onConfirm: (String) -> Unit,
    onReveal: () -> Unit,
) {
    Text("New vault password", color = GateText, fontSize = 30.sp, fontWeight = FontWeight.Bold)
    // The mismatch message held in local is passed through as the note under the fields.
    RestorePasswordFields(password, confirm, reveal, onPass, onConfirm, onReveal, local)
}

/// New password and confirmation fields with a strength hint and character counts.
@Composable
fun RestorePasswordFields(
    password: String,
    confirm: String,
    reveal: Boolean,
    onPass: (String) -> Unit,
    onConfirm: (String) -> Unit,
    onReveal: () -> Unit,
    note: String? = null,
) {
    // passwordStrength is recalculated from the current password on every recomposition.
    Text(passwordStrength(password), color = GateMuted, modifier = Modifier.padding(top = 8.dp))
    InkField(
        value = password,
        onValue = onPass,
        label = "New password",
        placeholder = "At least 8 characters",
        hidden = !reveal,
        onToggleReveal = onReveal,
        revealed = reveal,
        modifier = Modifier.padding(top = 10.dp),
    )
    Text("${password.length} characters", color = GateAccent, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp))
    InkField(
        value = confirm,
        onValue = onConfirm,
        label = "Confirm password",
        placeholder = "Type it again",
        hidden = !reveal,
        onToggleReveal = onReveal,
        revealed = reveal,
        ime = ImeAction.Done,
        modifier = Modifier.padding(top = 12.dp),
    )
    Text("${confirm.length} characters", color = GateAccent, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp))
    note?.let { Text(it, color = GateDanger, modifier = Modifier.padding(top = 8.dp)) }
}

@Composable
private fun ChoiceChip(label: String, on: Boolean, onClick: () -> Unit) {
    // The selected chip is drawn with the accent gradient; an unselected one uses a brush made of
    // the surface colour twice, giving a flat fill.
    Text(
        label,
        color = if (on) Color(0xFF120814) else GateText,
        modifier = Modifier
            .padding(top = 8.dp)
            .background(
                if (on) Brush.horizontalGradient(listOf(GateAccent, GateAccent2))
                else Brush.horizontalGradient(listOf(GateSurface, GateSurface)),
                Pill,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

@Composable
private fun GradientNext(label: String, enabled: Boolean, onClick: () -> Unit) {
    // A disabled button uses muted text and a flat surface fill, and clickable(enabled = false)
    // ignores taps, so onClick runs only when enabled is true.
    Text(
        label,
        color = if (enabled) Color(0xFF120814) else GateMuted,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp)
            .background(
                if (enabled) Brush.horizontalGradient(listOf(GateAccent, GateAccent2))
                else Brush.horizontalGradient(listOf(GateSurface, GateSurface)),
                Pill,
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 14.dp),
    )
}
