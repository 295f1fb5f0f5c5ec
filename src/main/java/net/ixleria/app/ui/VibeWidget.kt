/*
 * Renders the wallet's home-screen widget with Glance, plus three Compose preview cards. The
 * widget loads its snapshot from AlertBook once per provideGlance call. Its body then reads the
 * theme from ThemeStore and picks artwork. It stacks a title, the balance, the mood and the
 * signal, and tapping anywhere opens MainActivity. The preview cards use fixed colours and never
 * read ThemeStore.
 */
package net.ixleria.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.background
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import java.io.File
import net.ixleria.app.MainActivity
import net.ixleria.app.wallet.AlertBook
import net.ixleria.app.wallet.ThemeStore
import net.ixleria.app.wallet.WidgetSnap

/** The home-screen widget: the snapshot [net.ixleria.app.wallet.SignalSync] writes, in the wallet's theme. */
class VibeWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The snapshot is read before provideContent, so the content lambda holds this one value.
        // A newer snapshot only appears after provideGlance runs again.
        val snap = AlertBook(context).widget()
        provideContent { WidgetBody(snap) }
    }
}

@Composable
private fun WidgetBody(snap: WidgetSnap) {
    val ctx = LocalContext.current
    // Pull the user's artwork + theme colours from the app so the widget matches
    // the wallet.
    val look = ThemeStore(ctx).read()
    // A blank or whitespace-only strip path falls back to heroPath. If both are blank, strip stays
    // blank and no image is drawn.
    val strip = look.stripPath.ifBlank { look.heroPath }
    Column(
        modifier = GlanceModifier.fillMaxSize()
            .background(ColorProvider(look.bg))
            .clickable(actionStartActivity(Intent(ctx, MainActivity::class.java)))
            .padding(14.dp)
    ) {
        // The path must name an existing regular file before it is handed to ArtDecode. If
        // ArtDecode.widget returns null, the image is skipped and the text still renders.
        if (strip.isNotBlank() && File(strip).isFile) {
            ArtDecode.widget(strip)?.let {
                Image(ImageProvider(it), contentDescription = null, modifier = GlanceModifier)
            }
        }
        Text("Vibe Wallet", style = TextStyle(color = ColorProvider(look.text), fontWeight = FontWeight.Bold))
        // The balance is hidden if either flag is set. For example, with snap.hideBalance false
        // and look.hideBalances true, the widget shows "Balance hidden".
        Text(
            if (!snap.hideBalance && !look.hideBalances) snap.balance else "Balance hidden",
            style = TextStyle(color = ColorProvider(look.accent2)),
        )
        Text(snap.mood, style = TextStyle(color = ColorProvider(look.muted)))
        Text(snap.signal, style = TextStyle(color = ColorProvider(look.text)))
    }
}

@Composable
fun WidgetPreviewCard(snap: WidgetSnap) {
    Column(
        Modifier
            .fillMaxSize()
            .background(Ink)
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Vibe Wallet", color = Paper, style = MaterialTheme.typography.titleLarge)
        // Only the snapshot flag is checked here, not the theme's hideBalances. So this card can
        // show a balance that the real widget would hide.
        Text(if (snap.hideBalance) "Balance hidden" else snap.balance, Modifier.padding(top = 12.dp), color = Mint)
        Text(snap.mood, color = Muted)
        Text(snap.signal, color = Paper)
    }
}

@Composable
fun SignalNotePreview() {
    Column(
        Modifier
            .fillMaxSize()
            .background(Ink)
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Vibe calls", color = Muted)
        // The dollar sign is escaped, so the text shows a literal "$ANTS" instead of treating it
        // as a string template.
        Text("New VibeMan call: \$ANTS", color = Paper, style = MaterialTheme.typography.titleLarge)
        Text("Tap to review the swap. Nothing is signed until you approve.", Modifier.padding(top = 8.dp), color = Muted)
    }
}

@Composable
fun ScoreWarningPreview() {
    Column(
        Modifier
            .fillMaxSize()
            .background(Ink)
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The score and threshold are fixed text in this preview and are not computed from any
        // data.
        WarningBlock("Vibe Check 22/100 is below 50.")
    }
}
