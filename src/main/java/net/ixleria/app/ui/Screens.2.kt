package net.ixleria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import net.ixleria.app.wallet.WalletModel

/** The recovery phrase, with the four checks. */
@Composable
fun BackupScreen(model: WalletModel) {
    // A null draft phrase gives an empty list and an empty panel. Splitting is on single spaces,
    // so a double space would show a blank numbered entry.
    val words = model.draftPhrase?.split(" ").orEmpty()
    val checks = listOf("paper" to "I wrote this on paper", "photo" to "I did not photograph it",
        "cloud" to "It is not in cloud notes", "alone" to "Nobody else has it, and Vibe will never ask for it")

    Page {
        VibeeLine("Write these down. Nobody from Vibe will ever ask for them.", true)
        Text("Write down the recovery phrase", style = MaterialTheme.typography.headlineSmall)
        Text("These words are the only way back to the funds. They stay on this screen.", color = muted)
        Column(
            modifier = Modifier.fillMaxWidth().background(panel, RoundedCornerShape(12.dp)).padding(12.dp),
        ) {
            // Numbering starts at 1, matching how the words are written down.
            words.forEachIndexed { i, w ->
                Text("${i + 1}.  $w", fontFamily = FontFamily.Monospace)
            }
        }
        // The key is what toggleCheck receives and what the checklist holds; the label is display
        // only.
        for ((key, label) in checks) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = key in model.checklist, onCheckedChange = { model.toggleCheck(key) })
                // The weight lets a long label wrap beside the checkbox.
                Text(label, modifier = Modifier.weight(1f))
            }
        }
        VibeButton({ model.acceptBackup() }, Modifier.fillMaxWidth()) {
            Text("I have written it down")
        }
    }
}
