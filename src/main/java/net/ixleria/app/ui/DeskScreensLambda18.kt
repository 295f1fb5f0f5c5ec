package net.ixleria.app.ui

import androidx.compose.runtime.Composer

/**
 * Restart callback: forwards the captured arguments and the composer to [deskScreensContent18].
 */
class DeskScreensLambda18(
    val items: List<*>,
    val firstFlag: Boolean,
    val text: String,
    val secondFlag: Boolean,
    val onTextChange: (String) -> Unit,
    val onFirstAction: () -> Unit,
    val onSecondAction: () -> Unit,
    val onThirdAction: () -> Unit,
    val onFourthAction: () -> Unit,
    val changedFlags: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // The two Booleans and four () -> Unit actions are easy to swap unnoticed. The order must
        // match deskScreensContent18 exactly, since the compiler cannot catch it.
        deskScreensContent18(items, firstFlag, text, secondFlag, onTextChange, onFirstAction, onSecondAction,
            onThirdAction, onFourthAction, changedFlags, composer, changed)
    }
}
