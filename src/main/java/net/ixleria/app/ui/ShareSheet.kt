/*
 * Builds and launches a system share chooser for text, a URL and optional base64 image data URLs.
 * present joins text and URL through message and turns data URLs into cache files through
 * writeFiles and decode. It then picks a single or multiple send intent from the number of files
 * that decoded. Before starting the chooser it grants read access on every file URI to each
 * matching activity.
 */
package net.ixleria.app.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONArray

object ShareSheet {
    /**
     * Set before each launch, and reset to false here only when the launch throws.
     */
    @Volatile var showing: Boolean = false

    /**
     * Example: text "Hi " and url "Hi" both trim to "Hi", so only "Hi" remains; blank parts are
     * dropped.
     */
    fun message(text: String, url: String): String =
        listOf(text.trim(), url.trim())
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString("\n")

    fun present(context: Context, title: String, text: String, url: String, files: JSONArray?) {
        val body = message(text, url)
        val uris = writeFiles(context, files)
        // SEND_MULTIPLE is used only when two or more files decoded.
        val i = Intent(if (uris.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND)
        when {
            uris.isEmpty() -> i.type = "text/plain"
            uris.size == 1 -> {
                i.type = uris[0].second
                i.putExtra(Intent.EXTRA_STREAM, uris[0].first)
                i.clipData = ClipData.newRawUri("share", uris[0].first)
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            else -> {
                // A wildcard image type covers every file, since decode accepts only image/ types.
                i.type = "image/*"
                i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris.map { it.first }))
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        if (body.isNotBlank()) i.putExtra(Intent.EXTRA_TEXT, body)
        if (title.isNotBlank()) i.putExtra(Intent.EXTRA_SUBJECT, title)
        // Grants read access on each URI directly to every package that resolves the intent, in
        // addition to the flag.
        uris.forEach { (uri, _) ->
            context.packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).forEach {
                context.grantUriPermission(it.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        try {
            showing = true
            context.startActivity(Intent.createChooser(i, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            // A failed launch, for example when no activity handles the intent, reaches this line.
            showing = false
        }
    }

    fun fromDataUrl(context: Context, dataUrl: String, pageUrl: String) {
        present(context, "", "", pageUrl, JSONArray().put(dataUrl))
    }

    // Writes at most four decoded images to the cache and exposes them through the FileProvider.
    private fun writeFiles(context: Context, files: JSONArray?): List<Pair<Uri, String>> {
        if (files == null || files.length() == 0) return emptyList()
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        val out = ArrayList<Pair<Uri, String>>()
        // Only the first four entries are read, and entries that fail decode are skipped. Example:
        // with six entries and index 1 invalid, files are written for indexes 0, 2 and 3.
        for (index in 0 until minOf(files.length(), 4)) {
            val decoded = decode(files.optString(index)) ?: continue
            val extension = when {
                // Other image types, such as gif, are saved with a .png extension but keep their
                // own MIME type.
                decoded.second.contains("jpeg") || decoded.second.contains("jpg") -> "jpg"
                else -> "png"
            }
            val file = File(dir, "share-" + index + "-" + System.currentTimeMillis() + "." + extension)
            file.writeBytes(decoded.first)
            out.add(
                FileProvider.getUriForFile(context, "net.ixleria.app.files", file) to decoded.second
            )
        }
        return out
    }

    // Accepts only non-empty base64 image data URLs within the size limits.
    private fun decode(dataUrl: String): Pair<ByteArray, String>? {
        if (!dataUrl.startsWith("data:")) return null
        val comma = dataUrl.indexOf(',')
        if (comma < 0 || dataUrl.length > 2_000_000) return null
        val meta = dataUrl.substring(5, comma)
        // Example: "data:image/jpeg;base64,..." gives the type "image/jpeg". An empty media type
        // defaults to image/png.
        val type = meta.substringBefore(';').ifBlank { "image/png" }
        if (!type.startsWith("image/")) return null
        val b64 = dataUrl.substring(comma + 1)
        // Malformed base64 makes decode throw, and that becomes null here.
        val bytes = runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull() ?: return null
        if (bytes.isEmpty() || bytes.size > 1_500_000) return null
        return bytes to type
    }
}
