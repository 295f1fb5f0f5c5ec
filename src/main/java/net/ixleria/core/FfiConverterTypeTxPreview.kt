/*
 * Encodes a TxPreview as fifteen fields in a fixed order: three booleans, four strings, two string
 * lists, a list of SolTransfer records, two unsigned 64-bit fee amounts, two more string lists and
 * a final unsigned 32-bit count. read rebuilds the object from that stream and write emits it.
 * allocationSize adds up exactly the same fields, so the buffer can be sized before write.
 */
package net.ixleria.core

import java.nio.ByteBuffer

object FfiConverterTypeTxPreview: FfiConverterRustBuffer<TxPreview> {
    override fun read(buf: ByteBuffer): TxPreview {
        // The constructor takes its values by position, so reads must follow the order write uses.
        // The booleans are canSign, blocked and decoded, then the strings blockReason, feePayer,
        // recentBlockhash and version. If two reads of the same type are swapped, nothing fails;
        // the values just land in the wrong fields.
        return TxPreview(
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterSequenceTypeSolTransfer.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    /**
     * Must list exactly the fields that write emits. The fixed-size parts are the two ULong fees
     * at 8 bytes each and lookupAccounts at 4 bytes.
     */
    override fun allocationSize(value: TxPreview) = (
            FfiConverterBoolean.allocationSize(value.canSign) +
            FfiConverterBoolean.allocationSize(value.blocked) +
            FfiConverterBoolean.allocationSize(value.decoded) +
            FfiConverterString.allocationSize(value.blockReason) +
            FfiConverterString.allocationSize(value.feePayer) +
            FfiConverterString.allocationSize(value.recentBlockhash) +
            FfiConverterString.allocationSize(value.version) +
            FfiConverterSequenceString.allocationSize(value.programIds) +
            FfiConverterSequenceString.allocationSize(value.instructions) +
            FfiConverterSequenceTypeSolTransfer.allocationSize(value.solTransfers) +
            FfiConverterULong.allocationSize(value.priorityFeeLamports) +
            FfiConverterULong.allocationSize(value.signatureFeeLamports) +
            FfiConverterSequenceString.allocationSize(value.findings) +
            FfiConverterSequenceString.allocationSize(value.accountLines) +
            FfiConverterUInt.allocationSize(value.lookupAccounts)
    )

    override fun write(value: TxPreview, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.canSign, buf)
        FfiConverterBoolean.write(value.blocked, buf)
        FfiConverterBoolean.write(value.decoded, buf)
        FfiConverterString.write(value.blockReason, buf)
        FfiConverterString.write(value.feePayer, buf)
        FfiConverterString.write(value.recentBlockhash, buf)
        FfiConverterString.write(value.version, buf)
        FfiConverterSequenceString.write(value.programIds, buf)
        FfiConverterSequenceString.write(value.instructions, buf)
        FfiConverterSequenceTypeSolTransfer.write(value.solTransfers, buf)
        FfiConverterULong.write(value.priorityFeeLamports, buf)
        FfiConverterULong.write(value.signatureFeeLamports, buf)
        FfiConverterSequenceString.write(value.findings, buf)
        FfiConverterSequenceString.write(value.accountLines, buf)
        FfiConverterUInt.write(value.lookupAccounts, buf)
    }
}
