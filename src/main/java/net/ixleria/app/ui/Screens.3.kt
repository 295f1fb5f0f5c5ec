package net.ixleria.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import net.ixleria.app.wallet.WalletModel

@Composable
fun ConfirmScreen(model: WalletModel) {
    // One text field state per requested word, reset whenever the requested slots change.
    val inputs = remember(model.confirmSlots) { model.confirmSlots.map { mutableStateOf("") } }

    Page {
        VibeeLine("Type the words I asked for. That proves the paper backup is real.")
        Text("Confirm the backup", style = MaterialTheme.typography.headlineSmall)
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
        VibeButton(
            onClick = { model.confirmWords(inputs.map { it.value }) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Open the wallet") }
    }
}

@Composable
fun ImportScreen(model: WalletModel) {
    var phrase by remember { mutableStateOf("") }

    Page {
        Text("Import a wallet", style = MaterialTheme.typography.headlineSmall)
        Text("12 or 24 English words. This stays on the device.", color = muted)
        OutlinedTextField(
            value = phrase,
            onValueChange = { phrase = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Recovery phrase") },
            minLines = 4,
        )
        VibeButton(
            onClick = { model.beginImport(phrase) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Add this wallet") }
    }
}
