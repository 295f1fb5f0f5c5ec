package net.ixleria.core

/**
 * The vault's active account and its spending cap in SOL.
 */
data class VaultInfo (
    var `address`: kotlin.String,
    var `maxSolPerTx`: kotlin.Double,
    var `derivationPath`: kotlin.String
)
