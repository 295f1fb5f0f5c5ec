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

// Opening page: lets the user pick a 12 or 24 word phrase and create a wallet, or go to import.
@Composable
fun WelcomeScreen(model: WalletModel) {
    // Only the two choices below set this, so it is always 12 or 24. remember keeps it across
    // recomposition but not across configuration changes.
    var words by remember { mutableStateOf(12) }
    Page {
        VibeeLine("I'm Vibee. Create a wallet here, or bring one you already have.")
        Text("Vibe Wallet", color = Brass, style = MaterialTheme.typography.headlineLarge)
        Text(
            "Self-custody on Solana. This test build can hold real SOL on mainnet. It has not been audited.",
            color = Muted,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Choice("12 words", words == 12) { words = 12 }
            Choice("24 words", words == 24) { words = 24 }
        }
        // Disabled while the model is busy, so repeated taps cannot call startCreate again until
        // busy clears.
        VibeButton(
            onClick = { model.startCreate(words) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !model.busy,
        ) { Text("Create a wallet") }
        VibeGhostButton(
            onClick = { model.screen = Screen.Import },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Import a wallet") }
        // Shown for exactly the span in which the create button is disabled.
        if (model.busy) CircularProgressIndicator(color = Brass)
    }
}
