package net.ixleria.app.wallet

/** One open copy-trade position: the call it came from, the SOL spent, tokens received and entry price in USD per token. */
data class CopyPosition(
    val mint: String,
    val symbol: String,
    val callId: String,
    val solIn: Double,
    val tokens: Double,
    val entryUsd: Double,
    val at: Long,
)
