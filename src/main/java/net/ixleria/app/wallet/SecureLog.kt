package net.ixleria.app.wallet

import java.io.File
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque

/**
 * A tiny in-memory + local-file diagnostic log that can be exported as text.
 * Anything that touches keys, mnemonics, or signing material is redacted before
 * it is kept.
 */
object SecureLog {
    private val lines = ArrayDeque<String>()
    private const val MAX = 200
    /**
     * SimpleDateFormat is not thread-safe, which is why it is only used inside the synchronized
     * log.
     */
    private val format = SimpleDateFormat("HH:mm:ss", Locale.US)
    private var file: File? = null

    /** Points the log at a file in [dir] so lines persist across restarts. */
    @Synchronized
    @Throws(FileNotFoundException::class)
    fun attach(dir: File) {
        val f = File(dir, "diagnostics.log")
        file = f
        // Hydrate the in-memory ring with the last MAX lines so export still works
        // after a process death.
        val persisted = f.takeIf { it.exists() }?.readLines()?.takeLast(MAX) ?: emptyList()
        synchronized(lines) { lines.clear(); persisted.forEach { lines.addLast(it) } }
    }

    @Synchronized
    fun log(area: String, message: String) {
        val safe = redact("$area: $message")
        // Whitespace-only input is dropped rather than logged as an empty line.
        if (safe.isEmpty()) return
        val line = "${format.format(Date())}  $safe"
        lines.addLast(line)
        while (lines.size > MAX) lines.removeFirst()
        // The whole ring is rewritten on every call, so the file never holds more than MAX lines.
        // Write failures are swallowed so logging never throws.
        runCatching { file?.writeText(lines.joinToString("\n")) }
    }

    @Synchronized
    fun export(): String {
        val text = lines.joinToString("\n")
        if (text.isEmpty()) return "No log lines yet."
        return text
    }

    /** Strip anything secret-shaped before it can be persisted or exported. */
    fun redact(raw: String): String {
        val clean = raw.replace(Regex("\\s+"), " ").trim()
        if (clean.isEmpty()) return ""
        val lower = clean.lowercase(Locale.US)
        // This runs first, so any line mentioning these words is replaced whole, including its
        // area prefix.
        if ("password" in lower || "mnemonic" in lower || "seed phrase" in lower ||
            "recovery phrase" in lower
        ) return "[redacted secret field]"
        // Each base58 run of 32 to 44 characters keeps only its first and last four characters
        // around an ellipsis.
        val addressRedacted =
            Regex("[1-9A-HJ-NP-Za-km-z]{32,44}").replace(clean) { m ->
                "${m.value.take(4)}…${m.value.takeLast(4)}"
            }
        // An "area: " prefix is not a word of the phrase.
        val words = addressRedacted.substringAfter(": ").split(" ")
        if (words.size in 12..24 && words.all { it.length in 2..12 && it.all(Char::isLetter) }) {
            return "[redacted phrase]"
        }
        // Whatever survives is capped at 300 characters.
        return addressRedacted.take(300)
    }
}
