package net.ixleria.app.wallet

/** The "an update is available" feature - reads the version manifest and reports what's new.
 *  Pure and Android-free.  */
object UpdateCheck {

    // Location of the version manifest.
    const val URL = "https://app-host.example/latest.json"

    // The version code published in the manifest, or null if it is missing, non-numeric or not positive.
    fun remoteCode(json: String): Int? {
        val row = fields(json) ?: return null
        return row["versionCode"]?.toIntOrNull()?.takeIf { it > 0 }
    }

    // The update message to show for this manifest, or null when there is nothing newer to do.
    // Built from versionName and notes.
    fun offer(json: String, localCode: Int): String? {
        val row = fields(json) ?: return null
        val code = row["versionCode"]?.toIntOrNull() ?: return null
        if (!Polish.newer(localCode, code)) return null
        // A blank or missing versionName falls back to the numeric code.
        val name = row["versionName"]?.takeIf { it.isNotBlank() } ?: code.toString()
        val notes = row["notes"].orEmpty()
        return if (notes.isBlank()) "Version $name is available." else "Version $name is available. $notes"
    }

    /** Flat key/value pairs from the manifest's android block: versionCode, versionName,
     *  notes and url. Regex-extracted, with surrounding quotes trimmed from string values.
     */
    private fun fields(json: String): Map<String, String>? {
        // The block ends at the first closing brace, so only flat pairs inside "android" are read.
        // A manifest without the block gives null; a block without the keys gives an empty map.
        val block = Regex("\"android\"\\s*:\\s*\\{([^}]*)\\}").find(json)?.groupValues?.get(1) ?: return null
        val out = LinkedHashMap<String, String>()
        // Values are integers or quoted strings without inner quotes, so "versionCode": 42 maps to
        // "42". A repeated key keeps its last value.
        Regex("\"(versionCode|versionName|notes|url)\"\\s*:\\s*(\"[^\"]*\"|-?\\d+)").findAll(block).forEach { m ->
            out[m.groupValues[1]] = m.groupValues[2].trim('"')
        }
        return out
    }
}
