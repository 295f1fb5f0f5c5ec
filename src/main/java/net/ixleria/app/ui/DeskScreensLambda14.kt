package net.ixleria.app.ui

import androidx.compose.runtime.Composer

/**
 * Restart callback: forwards the captured arguments and the composer to [deskScreensContent14].
 */
class DeskScreensLambda14(
    val text: String,
    val onTextChange: (String) -> Unit,
    val firstLabel: String,
    val secondLabel: String,
    val thirdLabel: String,
    val fourthLabel: String,
    val onFirstAction: () -> Unit,
    val onSecondAction: () -> Unit,
    val onThirdAction: () -> Unit,
    val onFourthAction: () -> Unit,
    val onFifthAction: () -> Unit,
    val onSixthAction: () -> Unit,
    val onSeventhAction: () -> Unit,
    val onEighthAction: () -> Unit,
    val changedFlags: Int,
    val changedFlags2: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Kept as a class so the restart can replay the call with the exact values captured at
     * creation, rather than re-reading state that may have changed since.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // The captured changedFlags pair goes before the composer and the restart's own changed
        // value. Eight () -> Unit actions sit side by side, so a swap would still compile.
        deskScreensContent14(text, onTextChange, firstLabel, secondLabel, thirdLabel, fourthLabel,
            onFirstAction, onSecondAction, onThirdAction, onFourthAction, onFifthAction, onSixthAction,
            onSeventhAction, onEighthAction, changedFlags, changedFlags2, composer, changed)
    }
}
