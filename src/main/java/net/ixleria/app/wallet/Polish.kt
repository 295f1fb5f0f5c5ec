package net.ixleria.app.wallet

import java.math.BigDecimal
import java.util.Base64

/**
 * Pure helpers for wallet warnings and messages, testable without Android.
 */
object Polish {

    /** Wallet value in USD at which the backup nudge starts. */
    const val BACKUP_USD = 100.0

    /** Ask for seed proof when the wallet is worth at least [BACKUP_USD],
     *  or once funds have been received. */
    fun shouldNudgeBackup(confirmed: Boolean, dismissed: Boolean, usd: Double?, received: Boolean): Boolean {
        // Confirmed or dismissed wins over both received funds and value, so a dismissed nudge
        // never comes back.
        if (confirmed || dismissed) return false
        // Received funds nudge even when the USD value is unknown (null).
        if (received) return true
        // A null value never nudges by itself. Exactly 100.0 does.
        return usd != null && usd >= BACKUP_USD
    }

    /** Fees come out of the same balance. Warn before the chain does. */
    const val FEE_RESERVE_LAMPORTS: Long = 5_000_000L // 0.005 SOL

    /** null when enough remains for fees, otherwise a warning. */
    fun feeWarning(remainingLamports: Long): String? =
        if (remainingLamports in 0..<FEE_RESERVE_LAMPORTS)
            "This leaves under 0.005 SOL. Fees and rent may fail."
        else null

    /** Stop a confused self send before it is signed. */
    fun ownAddress(from: String, to: String): Boolean = from.isNotBlank() && from == to.trim()

    /** Turn a raw transaction error into one plain sentence. */
    fun txReason(raw: String?): String {
        // Null becomes "" and reaches the blank branch. The first match wins, so a text holding
        // both "insufficient lamport" and "timeout" gets the fee sentence.
        val s = raw?.lowercase().orEmpty()
        return when {
            "insufficient" in s && "lamport" in s -> "Not enough SOL to pay the fee."
            "slippage" in s -> "Price moved too far. Slippage was exceeded."
            "blockhash" in s -> "The transaction expired. Try again."
            "account" in s && "not found" in s -> "That account was not found."
            "timeout" in s || "timed out" in s -> "The network timed out. Check the status, then retry."
            s.isBlank() -> "The network did not answer."
            else -> "The transaction failed. Nothing was signed again."
        }
    }

    /** Compares integer version codes, never version names. */
    fun newer(localCode: Int, remoteCode: Int): Boolean = remoteCode > localCode

    // ── Network failure: one plain sentence per cause ──

    /** Why there is no data, in words a person can act on. */
    fun netError(raw: String?): String {
        // Offline phrases are checked before timeouts. Null raw falls through to "The network did
        // not answer."
        val t = raw?.lowercase().orEmpty()
        return when {
            "unable to resolve" in t || "offline" in t || "network is unreachable" in t ||
                "no address associated" in t -> "You're offline. Connect, then retry."
            "timeout" in t || "timed out" in t -> "The network timed out after 15 seconds. Retry."
            "failed to connect" in t || "connection refused" in t || "unknown host" in t ->
                "The network did not answer. Retry."
            else -> txReason(raw).let {
                // Generic reasons fall back to the raw text, cut to 180 characters.
                if (it.startsWith("The transaction failed") || it.startsWith("The network did not"))
                    // Blank or null raw keeps the generic sentence. A 300-character raw text shows
                    // its first 180 characters.
                    raw?.take(180)?.ifBlank { it } ?: it
                else it
            }
        }
    }

    // ── Simulation: never show an empty “we couldn't check” as if it were success ──

    /** Warning when lines are empty or report a failed simulation. */
    fun simWarning(lines: List<String>): String? {
        // An empty list counts as a failed check, never as success.
        if (lines.isEmpty())
            return "Simulation failed. Approving can still move funds. Read the error before you continue."
        val failed = lines.any { it.startsWith("Simulation failed") ||
            it.startsWith("Simulation error") || "no balances" in it }
        return if (failed)
            "Simulation failed. Approving can still move funds. Read the error before you continue."
        else null
    }

    // ── Token amount read from base64 account data ──

    /** Little-endian u64 at offset 64 of base64 data at least 165 bytes long; null otherwise. */
    fun splAmount(dataB64: String): Long? {
        // Malformed base64 throws on decode and becomes null.
        val b: ByteArray = runCatching { Base64.getDecoder().decode(dataB64) }.getOrNull() ?: return null
        // 165 bytes covers the eight bytes read at offsets 64 to 71.
        if (b.size < 165) return null
        var amt = 0L
        // Masking with 0xff stops sign extension. Bytes 0x10, 0x27, then zeros, give 10000. Values
        // above Long.MAX_VALUE come back negative.
        for (i in 0 until 8) amt = amt or ((b[64 + i].toLong() and 0xff) shl (8 * i))
        return amt
    }

    // ── Token-delta: render the net token balance change as a readable line ──

    /** Line for a token balance change, null when nothing changed. */
    fun tokenChange(label: String, before: Long, after: Long, decimals: Int): String? {
        val d = after - before
        if (d == 0L) return null
        // Decimals are clamped to 0..18. A change of -1500000 with 6 decimals shows "-1.5".
        // toPlainString keeps 10 from printing as "1E+1".
        val shown = BigDecimal.valueOf(d)
            .movePointLeft(decimals.coerceIn(0, 18)).stripTrailingZeros().toPlainString()
        return "$label  $shown tokens"
    }

    /** Per-trade outcome. */
    data class TxTrack(val signature: String, val state: String, val detail: String)
}
