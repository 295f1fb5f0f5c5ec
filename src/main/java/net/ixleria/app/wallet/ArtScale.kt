/*
 * Chooses the largest power-of-two decode step that keeps the image no smaller than the target on
 * both sides, so it can still be cropped to fill.
 */
package net.ixleria.app.wallet

/**
 * Power-of-two `inSampleSize` for cover-fill decode.
 */
object ArtScale {
    fun sampleForCover(
        srcW: Int,
        srcH: Int,
        dstW: Int,
        dstH: Int,
    ): Int {
        if (srcW <= 0 || srcH <= 0 || dstW <= 0 || dstH <= 0) return 1
        var inSampleSize = 1
        // Example: 4000x3000 into 1000x700 reaches 4 (1000x750), then stops because 500 < 1000;
        // capped at 32.
        while (srcW / (inSampleSize * 2) >= dstW &&
            srcH / (inSampleSize * 2) >= dstH &&
            inSampleSize < 32
        ) {
            inSampleSize *= 2
        }
        return inSampleSize
    }
}
