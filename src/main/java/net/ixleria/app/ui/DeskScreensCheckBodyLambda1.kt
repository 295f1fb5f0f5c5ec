package net.ixleria.app.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * First action row of the check body: watch, swap and DCA text buttons.
 */
@OptIn(ExperimentalLayoutApi::class)
internal class DeskScreensCheckBodyLambda1(
    private val onWatch: () -> Unit,
    private val onSwap: () -> Unit,
    private val onDca: () -> Unit
) {
    @Composable
    fun invoke(scope: FlowRowScope) {
        // The buttons join the enclosing FlowRow in call order: Watch, Swap, then DCA. They wrap
        // to a new line when the width runs out.
        TextButton(onClick = onWatch) { Text("Watch") }
        TextButton(onClick = onSwap) { Text("Swap") }
        TextButton(onClick = onDca) { Text("DCA") }
    }
}
