package net.ixleria.core

/**
 * A decoded, human-readable summary of an unsigned Solana transaction.
 *
 * Decoding is best-effort and never signs. When `decoded` is false the raw
 * bytes could not be parsed and the caller MUST refuse to sign (fail-closed);
 * in that case `blocked` is true and `blockReason` explains why.
 */
public data class TxPreview (
    /** true ONLY when the bytes parse cleanly AND pass every safety check. */
    public var `canSign`: kotlin.Boolean,
    /** true when the bytes could not be fully decoded (never signable). */
    public var `blocked`: kotlin.Boolean,
    /** true once the message header/accounts parsed successfully. */
    public var `decoded`: kotlin.Boolean,
    /** Populated when `blocked` is true. */
    public var `blockReason`: kotlin.String,
    /** The fee payer (first static account), base58. */
    public var `feePayer`: kotlin.String,
    /** Recent blockhash, base58. */
    public var `recentBlockhash`: kotlin.String,
    /** Transaction version: "legacy" or "v0". */
    public var `version`: kotlin.String,
    /** Every program invoked across all instructions (static + resolved v0). */
    public var `programIds`: List<kotlin.String>,
    /** Human-readable, named instructions. */
    public var `instructions`: List<kotlin.String>,
    /** Every SOL transfer in the transaction (top-level SystemProgram). */
    public var `solTransfers`: List<SolTransfer>,
    /** ComputeBudget priority fee, in lamports (0 if not set). */
    public var `priorityFeeLamports`: kotlin.ULong,
    /** Base signature fee estimate (5000 lamports per required signature). */
    public var `signatureFeeLamports`: kotlin.ULong,
    /** Suspicious patterns found: unknown programs, excessive authority, etc. */
    public var `findings`: List<kotlin.String>,
    /** Every account an instruction references (index, role writable/signer). */
    public var `accountLines`: List<kotlin.String>,
    /** Number of address-table lookups (v0); 0 for legacy. */
    public var `lookupAccounts`: kotlin.UInt
) {
    /**
     * The empty companion object lets callers add extension functions to TxPreview. Every field is
     * var, so a caller can change canSign or blocked after decoding. Only the value as returned
     * reflects the decoder's checks. Worked example from the field docs: a transaction with two
     * required signatures gives signatureFeeLamports = 2 × 5000 = 10000.
     */
    public companion object
}
