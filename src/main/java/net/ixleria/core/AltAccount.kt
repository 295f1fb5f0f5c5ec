package net.ixleria.core

/**
 * An address lookup table account as fetched over RPC: its address, owner program and base64 data.
 */
data class AltAccount (
    var `pubkey`: kotlin.String,
    var `owner`: kotlin.String,
    var `dataB64`: kotlin.String
)
