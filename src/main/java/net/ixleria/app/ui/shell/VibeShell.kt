package net.ixleria.app.ui.shell

import net.ixleria.app.wallet.Screen

/**
 * The app's navigation: five tabs - Home, Signal, Swap, Insights,
 * Explorer - with a display label for each.
 */
object VibeShell {
    val tabs: List<Screen> = listOf(
        Screen.Home,
        Screen.Signal,
        Screen.Swap,
        Screen.Insights,
        Screen.Explorer,
    )

    /**
     * Screens other than the five tabs have no fixed label and show their own name instead.
     */
    fun label(screen: Screen): String = when (screen) {
        Screen.Home -> "Home"
        Screen.Signal -> "Signal"
        Screen.Swap -> "Swap"
        Screen.Insights -> "Insights"
        Screen.Explorer -> "Explorer"
        else -> screen.name
    }
}
