package net.ixleria.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Restart callback: forwards the captured arguments and the composer to [deskScreensContent17].
 */
class DeskScreensLambda17(
    val items: List<*>,
    val amount: Double?,
    val onFirstAction: () -> Unit,
    val content: @Composable () -> Unit,
    val onSecondAction: () -> Unit,
    val changedFlags: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // The order must match deskScreensContent17: the captured values, then changedFlags, then
        // the composer and this restart's changed value.
        deskScreensContent17(items, amount, onFirstAction, content, onSecondAction, changedFlags, composer, changed)
    }
}
