package net.ixleria.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Restart callback: forwards the captured arguments and the composer to [lockScreenContent40].
 */
class LockScreenLambda40(
    val firstText: String,
    val secondText: String,
    val thirdText: String,
    val firstFlag: Boolean,
    val fourthText: String,
    val fifthText: String,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val onTextChange: (String) -> Unit,
    val onFirstAction: () -> Unit,
    val onSecondAction: () -> Unit,
    val modifier: Modifier,
    val fourthFlag: Boolean,
    val fifthFlag: Boolean,
    val sixthFlag: Boolean,
    val sixthText: String,
    val firstSlot: @Composable () -> Unit,
    val secondSlot: @Composable () -> Unit,
    val onThirdAction: () -> Unit,
    val onFourthAction: () -> Unit,
    val onFifthAction: () -> Unit,
    val changedFlags: Int,
    val changedFlags2: Int,
    val changedFlags3: Int,
    val defaultFlags: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // All 21 captured values and four flag ints pass through unchanged, in
        // lockScreenContent40's order. There are many same-typed neighbours (Strings, Booleans, ()
        // -> Unit, slots), so a swap would compile silently.
        lockScreenContent40(firstText, secondText, thirdText, firstFlag, fourthText, fifthText, secondFlag,
            thirdFlag, onTextChange, onFirstAction, onSecondAction, modifier, fourthFlag, fifthFlag, sixthFlag,
            sixthText, firstSlot, secondSlot, onThirdAction, onFourthAction, onFifthAction, changedFlags,
            changedFlags2, changedFlags3, defaultFlags, composer, changed)
    }
}
