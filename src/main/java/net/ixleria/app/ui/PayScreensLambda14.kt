package net.ixleria.app.ui

import androidx.compose.runtime.Composer

/**
 * Restart callback: forwards the captured arguments and the composer to [payScreensContent14].
 */
class PayScreensLambda14(
    val firstText: String,
    val items: List<*>,
    val secondText: String,
    val thirdText: String,
    val fourthText: String,
    val onFirstChange: (String) -> Unit,
    val onSecondChange: (String) -> Unit,
    val onThirdChange: (String) -> Unit,
    val onFirstAction: () -> Unit,
    val onFourthChange: (String) -> Unit,
    val onSecondAction: () -> Unit,
    val changedFlags: Int,
    val changedFlags2: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // The four (String) -> Unit callbacks and the String values are easy to swap, and the
        // compiler would not catch it. The order must match payScreensContent14.
        payScreensContent14(firstText, items, secondText, thirdText, fourthText, onFirstChange, onSecondChange,
            onThirdChange, onFirstAction, onFourthChange, onSecondAction, changedFlags, changedFlags2, composer,
            changed)
    }
}
