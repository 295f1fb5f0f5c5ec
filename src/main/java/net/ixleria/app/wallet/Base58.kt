/*
 * Converts between bytes and base58 text by multiply-and-carry over a big-endian scratch buffer,
 * where each leading '1' stands for one leading zero byte.
 */
package net.ixleria.app.wallet

/**
 * Minimal Bitcoin-style base58.
 */
object Base58 {
    private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

    fun decode(input: String): ByteArray {
        if (input.isEmpty()) return ByteArray(0)
        var zeros = 0
        while (zeros < input.length && input[zeros] == '1') zeros++
        val size = input.length * 733 / 1000 + 1
        val b = ByteArray(size)
        var len = 0
        // Each digit multiplies the number in the buffer's used tail by 58 and adds itself; len
        // counts the used bytes from the end.
        for (ch in input) {
            var carry = ALPHABET.indexOf(ch)
            // Any character outside the alphabet, such as '0', 'O', 'I' or 'l', throws
            // IllegalStateException.
            if (carry < 0) error("Not base58")
            var i = size - 1
            val start = size - len
            while (i >= start) {
                val v = (b[i].toInt() and 0xff)
                carry += 58 * v
                b[i] = (carry % 256).toByte()
                carry /= 256
                i--
            }
            while (carry > 0) {
                len++
                b[size - len] = (carry % 256).toByte()
                carry /= 256
            }
        }
        // Example: "11" gives zeros=2 and an empty number, so the output is two zero bytes.
        var skip = size - len
        while (skip < size && b[skip].toInt() == 0) skip++
        val out = ByteArray(size - skip + zeros)
        // Strip leading zeros, prepend zero-bytes for each leading '1'.
        System.arraycopy(b, skip, out, zeros, size - skip)
        return out
    }

    fun encode(input: ByteArray): String {
        if (input.isEmpty()) return ""
        var zeros = 0
        while (zeros < input.size && input[zeros].toInt() == 0) zeros++
        val size = input.size * 138 / 100 + 1
        val b = ByteArray(size)
        var len = 0
        // Same accumulation in reverse: each byte multiplies the base58 digit buffer by 256 and
        // adds itself.
        for (byte in input) {
            var carry = byte.toInt() and 0xff
            var i = size - 1
            val start = size - len
            while (i >= start) {
                carry += 256 * (b[i].toInt() and 0xff)
                b[i] = (carry % 58).toByte()
                carry /= 58
                i--
            }
            while (carry > 0) {
                len++
                b[size - len] = (carry % 58).toByte()
                carry /= 58
            }
        }
        val sb = StringBuilder()
        repeat(zeros) { sb.append('1') }
        // Example: bytes [0, 1] give '1' for the zero byte, then digit 1 maps to '2', so the
        // result is "12".
        for (i in size - len until size) sb.append(ALPHABET[b[i].toInt()])
        return sb.toString()
    }
}
