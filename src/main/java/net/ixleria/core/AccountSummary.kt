package net.ixleria.core

/**
 * One account of the vault, readable without the password.
 */
data class AccountSummary (
    var `id`: kotlin.String,
    var `name`: kotlin.String,
    var `address`: kotlin.String,
    var `path`: kotlin.String,
    var `active`: kotlin.Boolean
)
