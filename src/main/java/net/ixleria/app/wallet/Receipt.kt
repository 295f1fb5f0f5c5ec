/*
 * Pairs a token mint with a held quantity and a nullable USD market value.
 */
package net.ixleria.app.wallet

data class Receipt(
  val mint: String,
  val qty: Double,
  val marketUsd: Double?,
)
