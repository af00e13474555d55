/*
 * Scores motion between two equal-size 8-bit luma thumbnails. Both frames are weighted with the
 * same per-pixel map, in which the central ellipse counts for little, so edge motion dominates the
 * score.
 */
package com.cydelor.lbf

import kotlin.math.abs

/**
 * Motion measurement on luma thumbnails, with the central ellipse weighted by [CENTRE_WEIGHT].
 */
object FrameDiff {
    const val CENTRE_WEIGHT = 0.08f

    /** [centre] inside the central ellipse (semi-axes 30%/33%), 1.0 outside. Normalized coords. */
    fun weight(x: Int, y: Int, w: Int, h: Int, centre: Float = CENTRE_WEIGHT): Float {
        val nx = (x + 0.5f) / w - 0.5f
        val ny = (y + 0.5f) / h - 0.5f
        // For example, nx = 0.15 and ny = 0 give e = 0.25, which is inside the ellipse, so that
        // pixel gets the centre weight.
        val e = (nx / 0.30f) * (nx / 0.30f) + (ny / 0.33f) * (ny / 0.33f)
        return if (e < 1f) centre else 1f
    }

    /** Brightness-normalized, weighted mean |Δ| in [0,1]. Mean-normalize each frame first so
     *  a global luma shift cancels out and only the spatial pattern counts as motion.
     *  Mismatched thumbs score 0. */
    fun score(a: ByteArray, b: ByteArray, w: Int, h: Int, centre: Float = CENTRE_WEIGHT): Float {
        // The sizes are checked before any indexing, so mismatched arrays are never read out of
        // bounds.
        if (a.size != w * h || b.size != w * h) return 0f
        var sw = 0f; var ma = 0f; var mb = 0f
        for (y in 0 until h) for (x in 0 until w) {
            val k = weight(x, y, w, h, centre); val i = y * w + x
            sw += k
            ma += (a[i].toInt() and 0xFF) * k
            mb += (b[i].toInt() and 0xFF) * k
        }
        ma /= sw; mb /= sw
        var s = 0f
        for (y in 0 until h) for (x in 0 until w) {
            val i = y * w + x
            // Each pixel's deviation from its own frame mean is compared. If b equals a + 20
            // everywhere, every term is 0.
            s += weight(x, y, w, h, centre) * abs((a[i].toInt() and 0xFF) - ma - ((b[i].toInt() and 0xFF) - mb))
        }
        // Dividing by the total weight and by 255 maps a full black/white pattern swap to at most
        // 1.
        return s / sw / 255f
    }
}
