package net.ixleria.app.wallet

/** A recorded buy: quantity and USD cost for a mint. */
data class Purchase(val mint: String, val qty: Double, val costUsd: Double)
