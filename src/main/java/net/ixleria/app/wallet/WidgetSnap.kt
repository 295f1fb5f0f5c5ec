/*
 * Holds the widget's display text and balance-hiding flag, defaulting to placeholders.
 */
package net.ixleria.app.wallet

data class WidgetSnap(
    val balance: String = "", val mood: String = "Mood —", val signal: String = "No calls yet",
    val hideBalance: Boolean = false,
)
