/*
 * Renders a caption as a share image: each line is drawn in white on a dark bitmap 1080 px wide,
 * encoded as PNG, wrapped in a base64 data URL and passed to ShareSheet with the caption text.
 */
package net.ixleria.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Base64
import java.io.ByteArrayOutputStream
import org.json.JSONArray

/** A trade receipt drawn as an image card and handed to [ShareSheet] with its caption. */
object ReceiptImage {
    fun share(context: Context, caption: String) {
        val lines = caption.lines()
        // Height grows 72 px per line over a 160 px base; for example, 3 lines give 376 px.
        val bitmap = Bitmap.createBitmap(1080, 160 + lines.size * 72, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(16, 18, 24))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 48f }
        // Lines are not wrapped.
        lines.forEachIndexed { i, line -> canvas.drawText(line, 72f, 112f + i * 72, paint) }
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val dataUrl = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)
        ShareSheet.present(context, "Vibe receipt", caption, "", JSONArray().put(dataUrl))
    }
}
