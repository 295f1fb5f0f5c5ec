package net.ixleria.app.wallet

/**
 * Practice mode: balances are simulated and nothing is ever signed.
 */
object PracticeMode {
    /** Disclaimer label for practice mode. */
    const val LABEL = "Practice. Not financial advice. No real signing."

    /**
     * Next practice balance after an entry. Buys spend; sells credit.
     * Floors at zero.
     */
    fun nextBalance(current: Double, spend: Double, sell: Boolean): Double =
        if (sell) current + spend else (current - spend).coerceAtLeast(0.0)
}
