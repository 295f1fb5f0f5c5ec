package net.ixleria.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.delay
import net.ixleria.app.wallet.Polish
import net.ixleria.app.wallet.SignInMessages
import net.ixleria.app.wallet.SolanaRpc
import net.ixleria.app.wallet.WalletModel

@Composable
fun ApprovalSheet(model: WalletModel) {
    val p = model.approval ?: return
    // Requires the host to be a FragmentActivity, or this cast throws.
    val ctx = LocalContext.current as FragmentActivity
    // Keyed on the transaction and batch step, so every new request or next batch item starts
    // disarmed; the sign-in checkbox is keyed only on the transaction.
    var armed by remember(p.txB64, p.batchIndex) { mutableStateOf(false) }
    var rememberSignIn by remember(p.txB64) { mutableStateOf(model.signInAuto) }
    // Approve stays disabled for a moment after each new request.
    LaunchedEffect(p.txB64, p.batchIndex) {
        // The effect restarts whenever either key changes, cancelling a pending delay, so Approve
        // only enables after 1500 ms with the same request on screen.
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
                // A contact name is shown only on an exact address match; only the first transfer
                // is headlined, and all are listed below.
                val contact = model.contactRows.firstOrNull { it.address == xfer.to }
                Text(
                    contact?.name?.let { "To $it" } ?: "To ${SolanaRpc.short(xfer.to)}",
                    color = paper
                )
            }
            // Both fees are in lamports, e.g. 5000 + 1000 = 6000 lamports, which is 0.000006 SOL.
            val feeLamports = prev.signatureFeeLamports + prev.priorityFeeLamports
            Text("Network fee ${net.ixleria.core.formatSolAmount(feeLamports)} SOL", color = muted)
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
            prev.instructions.forEach { line2 -> Text(line2) }
            prev.findings.forEach { f ->
                if (f.contains(" block") || f.contains("Unknown program")) {
                    WarningBlock(f)
                } else {
                    Text(f, color = muted)
                }
            }
            Text("Simulated balance change", color = brass)
            p.simLines.forEach { line2 -> Text(line2) }
            if (!prev.canSign) WarningBlock(prev.blockReason)
        }

        p.message?.let { m ->
            if (m.showAsHex) {
                WarningBlock(m.warning)
            }
            Text(if (m.showAsHex) "Hex" else "Message", color = brass)
            Text(m.text, fontFamily = FontFamily.Monospace)
            if (m.blocked) WarningBlock(m.blockReason)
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

        // Signing needs a signable preview or a message that exists and isn't blocked, and never
        // when the cluster mismatches; with neither preview nor message this is false.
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
        // Always shown; it reads "Close" when signing isn't possible but still rejects the
        // approval.
        VibeGhostButton(
            onClick = { model.rejectApproval() },
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (canSign) "Reject" else "Close") }
    }
}
