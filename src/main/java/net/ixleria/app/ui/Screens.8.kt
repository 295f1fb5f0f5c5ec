package net.ixleria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import net.ixleria.app.wallet.WalletModel

@Composable
fun RevealScreen(model: WalletModel) = Page {
    Text("Recovery phrase", style = MaterialTheme.typography.headlineSmall)
    Text("These words stay on this phone. Nobody from Lumen will ask for them.", color = muted)
    // When no phrase is revealed, orEmpty() shows an empty line instead of failing on null.
    Text(model.revealedPhrase.orEmpty(), fontFamily = FontFamily.Monospace)
    VibeButton({ model.clearReveal() }, Modifier.fillMaxWidth()) { Text("Done") }
}

@Composable
fun Page(content: @Composable ColumnScope.() -> Unit) {
    // Scrolling is applied before padding, so the 16dp inset is inside the scrolled area and moves
    // with the content.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

@Composable
fun UpdateSheet(model: WalletModel, onClose: () -> Unit) = Overlay {
    Text("Update", style = MaterialTheme.typography.titleLarge)
    // The fallback text is shown only while updateOffer is null.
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
    // A "$" followed by a digit is not a Kotlin string template, so "$100" prints as written. A
    // letter after "$" would be read as a variable name.
    Text("Screenshots stay off the seed, unlock, export, and approval screens. Auto-lock is 5 minutes by default and also locks after you leave. A backup check asks for 3 words once the balance is about $100, or after the first receive. Every approval shows the simulated balance change. Instant alerts can arrive from Lumen.")
    Text("0.8.8", color = brass)
    Text("The test-build banner is gone. Sign-in messages from lumen.example can be remembered. Scrolling up no longer reloads the page.")
    Text("0.8.7", color = brass)
    Text("Pull to refresh only runs when the page is already at the top.")
    VibeButton(onClose, Modifier.fillMaxWidth()) { Text("Done") }
}
