/*
 * Pairs a role and image bytes with pixel size; area multiplies as Long.
 */
package net.ixleria.app.wallet

data class PackImage(val role: String, val bytes: ByteArray, val width: Int, val height: Int) {
    val area: Long get() = width.toLong() * height
}
