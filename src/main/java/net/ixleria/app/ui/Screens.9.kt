package net.ixleria.app.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

@Composable
internal fun Overlay(content: @Composable ColumnScope.() -> Unit) {
    // Padding sits inside the scroll, so it scrolls with the content, while the background covers
    // the whole screen.
    Column(Modifier.fillMaxSize().background(ink).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

@Composable
internal fun Line(label: String, value: String) {
    Text(label, color = brass, style = MaterialTheme.typography.labelMedium)
    Text(value, fontFamily = FontFamily.Monospace)
}

@Composable
internal fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    // Both button styles get the same onClick.
    if (selected) VibeButton(onClick) { Text(label) } else VibeGhostButton(onClick) { Text(label) }
}

/**
 * The feedback view is null when the context is not an Activity.
 */
fun copyClearing(context: Context, text: String, label: String) {
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    clipboard?.setPrimaryClip(ClipData.newPlainText(label, text))
    VibeFeel.play((context as? Activity)?.window?.decorView, "confirm")
    // Clear the clipboard 30 seconds after copying.
    Handler(Looper.getMainLooper()).postDelayed({ clipboard?.clearPrimaryClip() }, 30_000)
}
