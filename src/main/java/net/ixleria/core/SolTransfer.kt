/*
 * Data record for one transfer listed in TxPreview's solTransfers; all fields mutable.
 */
package net.ixleria.core

public data class SolTransfer (
    public var `from`: kotlin.String,
    public var `to`: kotlin.String,
    public var `lamports`: kotlin.ULong,
    public var `sol`: kotlin.String
) {
    public companion object
}
