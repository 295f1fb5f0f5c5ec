package net.ixleria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Wallets screen: one row per wallet (tap to switch), plus fields and buttons to import a
// wallet from its recovery phrase or rename the active one.
@Composable
fun WalletsBody(
    rows: List<Triple<String, String, Boolean>>,
    colors: Map<String, Color>,
    onSwitch: (String) -> Unit,
    onRename: (String, String) -> Unit,
    onImport: (String, String, String) -> Unit,
    onBack: () -> Unit,
) {
    // These fields are never cleared after import or rename, so the last entry stays.
    var name by remember { mutableStateOf("") }
    var phrase by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    DeskPage(title = "Wallets", onBack = onBack) {
        Text("Each wallet has its own recovery phrase. Switching tells the site the new public key.", color = muted)
        // Each row is (id, label, active); the id goes to the callbacks and the label is shown.
        rows.forEach { (id, label, active) ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(panel)
                    .clickable { onSwitch(id) }
                    .padding(12.dp),
            ) {
                // Wallets without a colour entry fall back to mint.
                val swatch = colors[id] ?: mint
                Text("●", color = swatch, modifier = Modifier.padding(end = 8.dp))
                Column(Modifier.weight(1f)) {
                    Text(label, color = paper, fontWeight = FontWeight.Bold)
                    Text(if (active) "Active" else "Tap to switch", color = muted, fontSize = 13.sp)
                }
            }
        }
        Field(name, { name = it }, "Name")
        Field(phrase, { phrase = it }, "Recovery phrase")
        Field(password, { password = it }, "Vault password")
        // Import fires only with a non-blank phrase and a password of at least 8 characters;
        // otherwise the tap does nothing and shows no message. A blank name is still passed on.
        TextButton(onClick = {
            if (phrase.isNotBlank() && password.length >= 8) {
                onImport(name, phrase, password)
            }
        }) { Text("Import wallet", color = mint) }
        Text("Rename uses the name field on the active wallet.", color = muted, fontSize = 13.sp)
        // Rename targets the first row flagged active. With no active row or a blank name the tap
        // does nothing. It reads the same name field as import.
        TextButton(onClick = {
            val id = rows.firstOrNull { it.third }?.first
            if (id != null && name.isNotBlank()) onRename(id, name)
        }) { Text("Rename active wallet", color = mint) }
    }
}
