package net.ixleria.app.wallet

/**
 * Alert delivery status. A 15-minute check still runs if push is off.
 */
object PushAlerts {
    /**
     * Always false. status() does not read it.
     */
    fun usingPolling(): Boolean = false

    fun status(): String = "Instant alerts are on. A 15-minute check still runs if push is off."
}
