package net.ixleria.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

@Composable
fun FlowRowScope.SendLookTokens(
    selected: Int,
    onPick: (Int) -> Unit,
    tokens: List<String>
) {
    // Any negative selection marks the SOL chip, and picking it reports -1; token chips report
    // their list index.
    val label = if (selected < 0) "\u25cf SOL" else "SOL"
    val chipSelected = selected < 0
    ThemeChip(
        label = label,
        on = chipSelected,
        onClick = { onPick(-1) }
    )
    tokens.forEachIndexed { index, name ->
        val label1 = if (selected == index) "\u25cf ${name}" else name
        val chipSelected1 = selected == index
        ThemeChip(
            label = label1,
            on = chipSelected1,
            onClick = { onPick(index) }
        )
    }
}
