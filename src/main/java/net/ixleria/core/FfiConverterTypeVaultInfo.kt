/*
 * Encodes a VaultInfo as address, then maxSolPerTx as a double, then derivationPath. read, write
 * and allocationSize all use that order.
 */
package net.ixleria.core

import java.nio.ByteBuffer

object FfiConverterTypeVaultInfo: FfiConverterRustBuffer<VaultInfo> {
    override fun read(buf: ByteBuffer): VaultInfo {
        // The double sits between the two strings, so reading it out of place would shift both
        // string reads.
        return VaultInfo(
            FfiConverterString.read(buf),
            FfiConverterDouble.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: VaultInfo) = (
            FfiConverterString.allocationSize(value.address) +
            FfiConverterDouble.allocationSize(value.maxSolPerTx) +
            FfiConverterString.allocationSize(value.derivationPath)
    )

    override fun write(value: VaultInfo, buf: ByteBuffer) {
        FfiConverterString.write(value.address, buf)
        FfiConverterDouble.write(value.maxSolPerTx, buf)
        FfiConverterString.write(value.derivationPath, buf)
    }
}
