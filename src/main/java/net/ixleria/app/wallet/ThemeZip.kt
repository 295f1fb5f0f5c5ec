/*
 * Unpacks a theme zip held in memory. Each accepted entry is stored under its lowercased base
 * name, and the text settings file is parsed into a display name and a colour JSON. Each image
 * role then takes the first of its candidate names found in the map, with a pixel size read from
 * the PNG or JPEG header, or 0×0 when unreadable. Reading stops after 80 entries, and files over
 * 8,000,000 bytes are dropped.
 */
package net.ixleria.app.wallet

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale
import java.util.zip.ZipInputStream
import org.json.JSONException
import org.json.JSONObject

object ThemeZip {
    private const val MAX_FILE_BYTES = 8_000_000
    private const val MAX_FILES = 80

    @Throws(IOException::class, JSONException::class)
    fun read(bytes: ByteArray): UnpackedTheme {
        val files = mutableMapOf<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            var e = zip.nextEntry
            var count = 0
            // The count also includes skipped entries and directories, so entries after the 80th
            // are never examined.
            while (e != null && count < MAX_FILES) {
                // Folders are stripped, so "a/hero.png" and "b/HERO.png" both become "hero.png",
                // and the later entry replaces the earlier one in the map.
                val name = e.name.replace('\\', '/').substringAfterLast('/').lowercase(Locale.ROOT)
                if (!e.isDirectory && name.isNotBlank() && !name.startsWith(".") &&
                    e.size < MAX_FILE_BYTES
                ) {
                    // Read no more than one byte past the cap, as a missing size (-1) passes the test above.
                    val out = ByteArrayOutputStream()
                    val buf = ByteArray(8192)
                    var n = 0
                    while (out.size() <= MAX_FILE_BYTES && zip.read(buf).also { n = it } >= 0) out.write(buf, 0, n)
                    val data = out.toByteArray()
                    if (data.size <= MAX_FILE_BYTES) files[name] = data
                }
                // Skips any unread remainder so the next entry starts cleanly.
                zip.closeEntry()
                e = zip.nextEntry
                count++
            }
        }
        // "theme.txt" wins over "vibe-theme.txt"; with neither, the empty string yields "Custom
        // Theme" and no colours.
        val parsed = parseTxt(files["theme.txt"]?.toString(Charsets.UTF_8) ?: files["vibe-theme.txt"]?.toString(Charsets.UTF_8) ?: "")
        return UnpackedTheme(
            parsed.first,
            parsed.second,
            listOf(
                image(
                    "hero",
                    files,
                    "hero.png",
                    "hero.jpg",
                    "hero.webp",
                    "cover.png",
                    "backdrop.png",
                ),
                image(
                    "strip",
                    files,
                    "strip.png",
                    "strip.jpg",
                    "strip.webp",
                    "banner.png",
                    "header.png",
                ),
                image("thumb", files, "thumb.png", "thumb.jpg", "thumb.webp", "thumbnail.png", "preview.png"),
                image("side", files, "web-side.png", "web-side.jpg", "web-side.webp"),
                image("bar", files, "web-bar.png", "web-bar.jpg", "web-bar.webp"),
                image("page", files, "web-page.png", "web-page.jpg", "web-page.webp", "webpage.png"),
                image("swap", files, "web-swap.png", "web-swap.jpg", "swap.png", "swap.jpg", "web-swap.webp"),
            ).filterNotNull(),
        )
    }

    @Throws(IOException::class, JSONException::class)
    fun parseTxt(raw: String): Pair<String, JSONObject> {
        // Maps several spellings to one field; if a field appears twice, the later line overwrites
        // the earlier.
        val keys = mapOf(
            "name" to "name",
            "title" to "name",
            "bg" to "bg",
            "background" to "bg",
            "panels" to "surface",
            "surface" to "surface",
            "text" to "text",
            "accent" to "accent",
            "highlight" to "accent2",
            "accent2" to "accent2",
        )
        val fields = mutableMapOf<String, String>()
        raw.removePrefix("\uFEFF").lineSequence().forEach { line ->
            val value = line.trim()
            if (value.isBlank() || value.startsWith("#") || value.startsWith("//")) return@forEach
            val i = value.indexOf(':')
            // Rejects lines with no colon or a colon in first position.
            if (i < 1) return@forEach
            // Drops all but letters and digits, so "Accent 2:" matches "accent2".
            val key = value.substring(0, i).lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }
            val field = keys[key] ?: return@forEach
            // Splits at the first colon only, so "name: a:b" gives "a:b".
            fields[field] = value.substring(i + 1).trim()
        }

        // Runs of whitespace or control characters become one space before cutting to 40
        // characters.
        val name = Regex("[\\s\\p{Cntrl}]+").replace(fields["name"].orEmpty(), " ").take(40).ifBlank { "Custom Theme" }
        val colors = JSONObject()
        for (key in listOf("bg", "surface", "text", "accent", "accent2")) {
            val value = fields[key].orEmpty()
            // Only a leading '#' and a total length of 4 to 7 are checked; other values leave the
            // key out of the JSON.
            if (value.startsWith("#") && value.length in 4..7) colors.put(key, value)
        }
        return Pair(name, colors)
    }

    private fun image(role: String, files: Map<String, ByteArray>, vararg names: String): PackImage? {
        val data = pick(files, *names) ?: return null
        val size = sizeOf(data) ?: return PackImage(role, data, 0, 0)
        return PackImage(role, data, size.first, size.second)
    }

    /** Reads the pixel size from a PNG header or a JPEG start-of-frame segment. */
    fun sizeOf(bytes: ByteArray): Pair<Int, Int>? {
        // Width and height are big-endian at offsets 16 and 20; a non-positive result falls
        // through to the JPEG check.
        if (bytes.size >= 24 && bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte()) {
            val w = readInt(bytes, 16)
            val h = readInt(bytes, 20)
            if (w > 0 && h > 0) return w to h
        }
        if (bytes.size > 4 && bytes[0] == 0xff.toByte() && bytes[1] == 0xd8.toByte()) {
            var i = 2
            // The bound keeps reads up to i + 8 inside the array.
            while (i + 9 < bytes.size) {
                if (bytes[i] != 0xff.toByte()) {
                    i++
                    continue
                }
                val marker = bytes[i + 1].toInt() and 0xff
                // In this segment the height comes before the width.
                if (marker == 0xc0 || marker == 0xc1 || marker == 0xc2) {
                    val h = ((bytes[i + 5].toInt() and 0xff) shl 8) or (bytes[i + 6].toInt() and 0xff)
                    val w = ((bytes[i + 7].toInt() and 0xff) shl 8) or (bytes[i + 8].toInt() and 0xff)
                    if (w > 0 && h > 0) return w to h
                }
                // These markers have no length field, so only the two marker bytes are skipped.
                if (marker == 0xd8 || marker == 0xd9) {
                    i += 2
                } else {
                    if (i + 3 >= bytes.size) return null
                    val len = ((bytes[i + 2].toInt() and 0xff) shl 8) or (bytes[i + 3].toInt() and 0xff)
                    // A length under 2 cannot move past its own field, so parsing stops instead of
                    // looping.
                    if (len < 2) return null
                    // The length covers itself but not the marker, so a segment at i = 2 with
                    // length 16 moves i to 20.
                    i += len + 2
                }
            }
        }
        return null
    }

    private fun pick(files: Map<String, ByteArray>, vararg names: String): ByteArray? {
        // Earlier names take priority over later ones.
        return names.firstNotNullOfOrNull { files[it] }
    }

    private fun readInt(bytes: ByteArray, offset: Int): Int {
        // A set top bit gives a negative value, which sizeOf rejects.
        return ((bytes[offset].toInt() and 0xff) shl 24) or
            ((bytes[offset + 1].toInt() and 0xff) shl 16) or
            ((bytes[offset + 2].toInt() and 0xff) shl 8) or
            (bytes[offset + 3].toInt() and 0xff)
    }
}
