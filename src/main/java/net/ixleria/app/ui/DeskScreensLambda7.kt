package net.ixleria.app.ui

import androidx.compose.runtime.Composer

/**
 * Restart callback: forwards the captured arguments and the composer to [deskScreensContent7].
 */
class DeskScreensLambda7(
    val items: List<*>,
    val onFirstSelect: (String) -> Unit,
    val onSecondSelect: (String) -> Unit,
    val onAction: () -> Unit,
    val onThirdSelect: (String) -> Unit,
    val changedFlags: Int,
    val defaultFlags: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // defaultFlags travels with changedFlags exactly as captured, so the restart sees the same
        // defaulted parameters as the first call.
        deskScreensContent7(items, onFirstSelect, onSecondSelect, onAction, onThirdSelect, changedFlags,
            defaultFlags, composer, changed)
    }
}
