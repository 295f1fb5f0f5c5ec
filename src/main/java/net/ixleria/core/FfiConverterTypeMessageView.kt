/*
 * Serializes a MessageView to and from a byte buffer as five fields in a fixed order: blocked,
 * blockReason, text, showAsHex, warning. read consumes the fields in that order and write emits
 * them in the same order. allocationSize adds up the same fields so the buffer can be sized before
 * write.
 */
package net.ixleria.core

import java.nio.ByteBuffer

object FfiConverterTypeMessageView: FfiConverterRustBuffer<MessageView> {
    override fun read(buf: ByteBuffer): MessageView {
        // Arguments are positional, so each read has to match the constructor parameter that write
        // fills at the same position.
        return MessageView(
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: MessageView) = (
            FfiConverterBoolean.allocationSize(value.blocked) +
            FfiConverterString.allocationSize(value.blockReason) +
            FfiConverterString.allocationSize(value.text) +
            FfiConverterBoolean.allocationSize(value.showAsHex) +
            FfiConverterString.allocationSize(value.warning)
    )

    override fun write(value: MessageView, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.blocked, buf)
        FfiConverterString.write(value.blockReason, buf)
        FfiConverterString.write(value.text, buf)
        FfiConverterBoolean.write(value.showAsHex, buf)
        FfiConverterString.write(value.warning, buf)
    }
}
