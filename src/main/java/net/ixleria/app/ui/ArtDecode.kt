/*
 * Decodes image files into ARGB_8888 bitmaps in two passes: a bounds-only read, then a real decode
 * with a subsample factor derived from those bounds. A blank path, a path that is not a file, or a
 * decode exception yields null.
 */
package net.ixleria.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import kotlin.math.max
import net.ixleria.app.wallet.ArtScale

/** Bitmap decoding for wallet artwork. */
internal object ArtDecode {
    fun full(path: String, dstW: Int = 0, dstH: Int = 0): Bitmap? {
        if (path.isBlank() || !File(path).isFile) return null
        val sniff = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, sniff)
        val opts = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inScaled = false
            // The factor comes from ArtScale, using the source size and the requested target size.
            inSampleSize = ArtScale.sampleForCover(sniff.outWidth, sniff.outHeight, dstW, dstH)
            inDither = false
        }
        return runCatching { BitmapFactory.decodeFile(path, opts) }.getOrNull()
    }

    fun widget(path: String, maxEdge: Int = 720): Bitmap? {
        if (path.isBlank() || !File(path).isFile) return null
        val sniff = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, sniff)
        val longEdge = max(sniff.outWidth, sniff.outHeight)
        var sample = 1
        // Doubles the sample size until the long edge fits, capped at 32. For example, a 3000 px
        // edge with maxEdge 720 goes 3000, 1500, 750, then stops at sample 8 (375 px). If the
        // bounds read fails, the sizes are -1 and the sample stays 1.
        while (longEdge / sample > maxEdge && sample < 32) sample *= 2
        val opts = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inSampleSize = sample
            inScaled = false
        }
        return runCatching { BitmapFactory.decodeFile(path, opts) }.getOrNull()
    }
}
