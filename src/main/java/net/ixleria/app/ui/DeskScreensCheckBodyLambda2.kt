package net.ixleria.app.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Second action row of the check body: share, copy and explorer text buttons.
 */
@OptIn(ExperimentalLayoutApi::class)
internal class DeskScreensCheckBodyLambda2(
    private val onShare: () -> Unit,
    private val onCopy: () -> Unit,
    private val onExplorer: () -> Unit
) {
    @Composable
    fun invoke(scope: FlowRowScope) {
        // The buttons join the enclosing FlowRow in call order: Share, Copy, then Explorer. Like
        // the first row, they wrap when the width runs out.
        TextButton(onClick = onShare) { Text("Share") }
        TextButton(onClick = onCopy) { Text("Copy") }
        TextButton(onClick = onExplorer) { Text("Explorer") }
    }
}
