package net.ixleria.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import net.ixleria.app.wallet.SolanaRpc
import net.ixleria.app.wallet.WalletModel

@Composable
fun ConnectSheet(model: WalletModel) {
    Overlay {
        Text("Connect this app?", style = MaterialTheme.typography.titleLarge)
        // The title falls back to the origin, then to an empty string, when no name is given.
        Text(model.connectName ?: model.connectOrigin ?: "", color = paper)
        Text(model.connectOrigin.orEmpty(), color = brass)
        // The icon value is shown as raw text, not loaded as an image.
        model.connectIcon?.let {
            Text(it, color = muted, style = MaterialTheme.typography.bodySmall)
        }
        // The warning does not disable Connect, so an unverified identity can still be approved.
        if (model.connectUnverified) {
            Text(
                "This identity could not be verified with Digital Asset Links.",
                color = danger,
            )
        }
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
