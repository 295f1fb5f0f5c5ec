/*
 * Draws the two full-screen password gates: the lock screen and the prompt for each
 * PasswordPurpose. Both render inside Gate, which stacks a title and subtitle, the caller's
 * fields, the model's message and rate hint, then a spinner while the model is busy. Typed text
 * lives only in remembered local state, and every submit, back or fingerprint action goes to
 * WalletModel.
 */
package net.ixleria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import net.ixleria.app.wallet.PasswordPurpose
import net.ixleria.app.wallet.SolanaRpc
import net.ixleria.app.wallet.WalletModel

/** The locked vault: the password opens it; the fingerprint does too once the model allows it. */
@Composable
fun LockScreen(model: WalletModel) {
    // Null when the host is not a FragmentActivity, and the fingerprint button is then left out,
    // because promptBiometricDecrypt takes a FragmentActivity.
    val activity = LocalContext.current as? FragmentActivity
    var password by remember { mutableStateOf("") }
    var reveal by remember { mutableStateOf(false) }
    // Lock always opens the session, whatever purpose an earlier password prompt left behind.
    val unlock = { model.passwordPurpose = PasswordPurpose.Unlock; model.submitUnlock(password) }
    // With no address the subtitle reads just Locked; otherwise the address shortened by
    // SolanaRpc.short follows a middle dot.
    Gate("Vibe Wallet", if (model.address.isBlank()) "Locked" else "Locked · ${SolanaRpc.short(model.address)}", model) {
        // The keyboard Done key runs the same unlock lambda as the button, so both paths reset the
        // purpose first.
        InkField(password, { password = it }, "Vault password", hidden = !reveal, onToggleReveal = { reveal = !reveal },
            revealed = reveal, ime = ImeAction.Done, onDone = unlock)
        // Disabled while the model is busy, so a second unlock cannot start before the first one
        // reports back.
        VibeButton(unlock, Modifier.fillMaxWidth(), enabled = !model.busy) { Text("Unlock") }
        // Offered only with an enrolled key, fewer than five misses and a password unlock this boot.
        if (activity != null && model.canUseBiometricUnlock()) {
            VibeGhostButton({
                // A decrypted result goes to unlockWithBiometricPassword, an error text lands in
                // model.message for Gate to show, and each failed read is counted through
                // noteBiometricFailure.
                promptBiometricDecrypt(activity, model.biometricSecret, model::unlockWithBiometricPassword,
                    { model.message = it }, onFailed = model::noteBiometricFailure)
            }, Modifier.fillMaxWidth(), enabled = !model.busy) { Text("Use fingerprint") }
        }
    }
}

/** The password prompt for each [PasswordPurpose]: create, unlock (or the backup check), reveal, change. */
@Composable
fun PasswordScreen(model: WalletModel) {
    val purpose = model.passwordPurpose
    // Keyed on the purpose, so switching from one prompt to another clears all three fields
    // instead of carrying a typed password across.
    var current by remember(purpose) { mutableStateOf("") }
    var password by remember(purpose) { mutableStateOf("") }
    var confirm by remember(purpose) { mutableStateOf("") }
    // Not keyed on purpose, so the show-password choice carries over between prompts.
    var reveal by remember { mutableStateOf(false) }
    // Create sends the new password and its confirmation, and Change sends all three fields. Every
    // other purpose, Unlock and Reveal included, sends only the single field to submitUnlock.
    val submit = {
        when (purpose) {
            PasswordPurpose.Create -> model.submitNewPassword(password, confirm)
            PasswordPurpose.Change -> model.submitChangePassword(current, password, confirm)
            else -> model.submitUnlock(current)
        }
    }
    // Purposes are tested before backupVerify, so the backup-check wording appears only when the
    // purpose is none of Create, Reveal or Change.
    val (title, action) = when {
        purpose == PasswordPurpose.Create -> "Set the vault password" to "Create the vault"
        purpose == PasswordPurpose.Reveal -> "Show the recovery phrase" to "Show the words"
        purpose == PasswordPurpose.Change -> "Change the vault password" to "Change password"
        model.backupVerify -> "Check my backup" to "Continue"
        else -> "Unlock the vault" to "Unlock"
    }
    Gate(title, "The password stays on this phone.", model) {
        if (purpose != PasswordPurpose.Create) {
            // For Change the key shows Next and Done does nothing, since more fields follow; for
            // the other purposes Done submits.
            InkField(current, { current = it }, if (purpose == PasswordPurpose.Change) "Current password" else "Vault password",
                hidden = !reveal, onToggleReveal = { reveal = !reveal }, revealed = reveal,
                ime = if (purpose == PasswordPurpose.Change) ImeAction.Next else ImeAction.Done,
                onDone = { if (purpose != PasswordPurpose.Change) submit() })
        }
        // Only Create and Change need a new password and its confirmation, and both fields share
        // the same reveal toggle.
        if (purpose == PasswordPurpose.Create || purpose == PasswordPurpose.Change) {
            RestorePasswordFields(password, confirm, reveal, { password = it }, { confirm = it }, { reveal = !reveal })
        }
        VibeButton(submit, Modifier.fillMaxWidth(), enabled = !model.busy) { Text(action) }
        TextButton({ model.back() }) { Text("Back") }
    }
}

/** The full-canvas gate both screens share: title, line, fields, then the model's messages. */
@Composable
private fun Gate(title: String, line: String, model: WalletModel, content: @Composable ColumnScope.() -> Unit) {
    // Background comes before the inset paddings, so the colour fills behind the system bars and
    // keyboard while the content is pushed clear of them and can scroll.
    Column(
        Modifier.fillMaxSize().background(LocalVibeLook.current.bg).safeDrawingPadding().imePadding()
            .verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, color = Paper, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Text(line, color = Muted)
        content()
        // A refused password sets both the message and the rate hint; a running pause sets the hint only.
        listOfNotNull(model.message, model.rateHint.ifBlank { null }).distinct().forEach { Text(it, color = Danger) }
        if (model.busy) CircularProgressIndicator(color = Brass)
    }
}
