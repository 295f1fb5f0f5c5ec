/*
 * Renders a SOL chip, reported as index -1, then one chip per token, and puts a leading dot on the
 * chip that matches selected.
 */
package net.ixleria.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

@Composable
fun FlowRowScope.SendLookTokens(
    selected: Int,
    onPick: (Int) -> Unit,
    tokens: List<String>
) {
    // Any negative selected value marks SOL as chosen.
    ThemeChip(
        label = if (selected < 0) "\u25cf SOL" else "SOL",
        on = selected < 0,
        onClick = { onPick(-1) }
    )
    tokens.forEachIndexed { index, name ->
        ThemeChip(
            label = if (selected == index) "\u25cf ${name}" else name,
            on = selected == index,
            onClick = { onPick(index) }
        )
    }
}
