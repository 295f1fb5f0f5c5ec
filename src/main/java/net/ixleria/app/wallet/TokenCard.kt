/*
 * Holds one token's display fields as strings, each defaulting to empty.
 */
package net.ixleria.app.wallet

data class TokenCard(
    val mint: String = "",
    val name: String = "",
    val symbol: String = "",
    val body: String = "",
    val score: String = "",
    val warnings: String = "",
)
