/*
 * Holds the two strings that Session.signTransaction lifts from native code.
 */
package net.ixleria.core

/**
 * Result of [Session.signTransaction].
 */
data class SignedTx (
    var `signature`: kotlin.String, 
    var `signedTxB64`: kotlin.String
) {
    companion object
}
