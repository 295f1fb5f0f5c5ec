package net.ixleria.app.wallet

import org.json.JSONObject

/**
 * Parse the published themes.json index of the shop's supplied themes.
 */
object ThemeCatalog {
    const val INDEX_URL = "https://store.example/themes.json"
    const val ORIGIN = "https://gallery.example"

    /** Resolve a (possibly relative) site path against the origin. Absolute URLs on the site
     * pass through unchanged; any other URL, or text that is not a root-relative path, becomes empty. */
    fun absolute(path: String): String {
        val p = path.trim()
        // Only https URLs on these two hosts are kept. Plain http or any other host gives "".
        if (p.startsWith("https://gallery.example/") || p.startsWith("https://www.gallery.example/")) return p
        return if (p.startsWith("/")) ORIGIN + p else ""
    }

    /** Entries published in themes.json. A row missing id or zip is skipped whole. */
    fun parse(raw: String): List<GalleryPack> {
        // Malformed JSON throws JSONException, which is not caught here.
        val root = JSONObject(raw)
        val list = root.optJSONArray("themes") ?: return emptyList()
        val out = ArrayList<GalleryPack>(list.length())
        for (i in 0 until list.length()) {
            val o = list.optJSONObject(i) ?: continue
            // optString returns "" for a missing key, so the blank check below also covers absent
            // fields.
            val id = o.optString("id").trim()
            val zip = o.optString("zip").trim()
            if (id.isBlank() || zip.isBlank()) continue
            out.add(
                GalleryPack(
                    id,
                    o.optString("name").ifBlank { id },
                    o.optString("slug").ifBlank { id },
                    o.optString("description"),
                    o.optString("creator").ifBlank { "Example Studio" },
                    o.optString("thumb"),
                    zip,
                    o.optLong("bytes"),
                ),
            )
        }
        return out
    }
}
