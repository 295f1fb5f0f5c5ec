package net.ixleria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CheckBody(
    query: String,
    onQuery: (String) -> Unit,
    title: String,
    body: String,
    score: String,
    warnings: String,
    onSearch: () -> Unit,
    onWatch: () -> Unit,
    onSwap: () -> Unit,
    onDca: () -> Unit,
    onShare: () -> Unit,
    onCopy: () -> Unit,
    onExplorer: () -> Unit,
    onBack: () -> Unit,
) {
    DeskPage("Vibe Check", onBack) {
        Field(query, onQuery, "Name, symbol, or address")
        TextButton(onSearch) { Text("Search safely") }
        // Each result line shows only when its string is non-blank. Passing "" hides that line
        // instead of leaving an empty gap.
        if (title.isNotBlank()) Text(title, color = paper, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        if (score.isNotBlank()) Text(score, color = brass)
        if (warnings.isNotBlank()) Text(warnings, color = danger)
        if (body.isNotBlank()) Text(body, color = muted, modifier = Modifier.padding(top = 8.dp))
        // FlowRow wraps the buttons onto a new line when the width runs out. Both button rows show
        // whether or not any result is displayed.
        FlowRow(Modifier.fillMaxWidth()) {
            TextButton(onWatch) { Text("Add Screener") }
            TextButton(onSwap) { Text("Prefill Swap") }
            TextButton(onDca) { Text("Prefill DCA") }
        }
        FlowRow(Modifier.fillMaxWidth()) {
            TextButton(onShare) { Text("Share") }
            TextButton(onCopy) { Text("Copy contract") }
            TextButton(onExplorer) { Text("Explorer") }
        }
    }
}

/**
 * Lays out the back button, then the title, then content in one scrolling column.
 */
@Composable
internal fun DeskPage(
    title: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters here. The background is applied before verticalScroll, so it fills
    // the viewport. The padding comes after it, so the 16dp inset belongs to the scrolled content
    // and scrolls away with it.
    Column(
        Modifier
            .fillMaxSize()
            .background(ink)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        TextButton(onBack) { Text("Back") }
        Text(title, color = paper, fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = MaterialTheme.typography.headlineLarge.fontFamily)
        content()
    }
}
