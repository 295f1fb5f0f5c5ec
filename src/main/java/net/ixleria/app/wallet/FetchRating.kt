/*
 * Looks up a mint's rating, returning null when the call throws.
 */
package net.ixleria.app.wallet

import net.ixleria.app.data.VibeNet

fun fetchRating(mint: String): VibeNet.Rating? = runCatching { VibeNet.rating(mint) }.getOrNull()
