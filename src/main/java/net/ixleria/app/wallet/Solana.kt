/*
 * Holds the lamports-per-SOL factor: 1 SOL is 1,000,000,000 lamports.
 */
package net.ixleria.app.wallet

object Solana {
    const val LAMPORTS_PER_SOL: Long = 1_000_000_000L
}
