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

@Composable
fun ReceiveScreen(model: WalletModel, ask: Boolean = false) {
    val context = LocalContext.current
    Page {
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
        if (model.address.isBlank()) {
            Text("No address yet.", color = danger)
        } else {
            // These values are remembered inside the non-blank branch, so a blank address drops
            // them from composition and the amount and note start empty again.
            var request by remember { mutableStateOf("") }
            var note by remember { mutableStateOf("") }
            // A pay link is only built once an amount has been requested.
            val link = if (request.isNotBlank()) PayLinks.httpsLink(model.address, request, "SOL", note) else null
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
        // This matches the exact failure text, so rewording that message in the model silently
        // removes the Retry button.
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
