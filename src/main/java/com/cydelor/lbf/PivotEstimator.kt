/*
 * Reduces each RGBA frame to one depth. It takes the median alpha of partly transparent pixels in
 * the central band, decodes it with DepthCodec and blends the result into depth. After reset, the
 * next successful update adopts its reading directly.
 */
package com.cydelor.lbf

import kotlin.math.abs

/**
 * Estimates a pivot depth from the median encoded depth (alpha channel) over the central
 * region of a frame, smoothed over time.
 */
class PivotEstimator(
    private val minSamples: Int = 24,   // foreground pixels in the search band
    private val minFraction: Float = 0.30f, // …and at least this fraction of searched pixels
    private val smooth: Float = 0.35f,      // EMA weight for new depth
) {
    /** Smoothed pivot depth. NaN = none. */
    var depth: Float = Float.NaN
        private set
    /** Foreground fraction of the last sample. */
    var fraction: Float = 0f
        private set

    val valid: Boolean
        get() = !depth.isNaN()

    fun reset() { depth = Float.NaN }

    /**
     * Samples the RGBA bytes `rgba` over the central band. Returns true if a pivot was
     * (re)established this frame.
     */
    fun update(rgba: ByteArray, w: Int, h: Int): Boolean {
        // Central half of the frame in each axis.
        val x0 = w / 4; val x1 = w - w / 4; val y0 = h / 4; val y1 = h - h / 4
        // Histogram of alpha over foreground pixels (alpha 1..254).
        alpha.fill(0)
        var fg = 0; var total = 0
        for (y in y0 until y1) for (x in x0 until x1) {
            total++
            val a = rgba[(y * w + x) * 4 + 3].toInt() and 0xff
            if (a in 1..254) { alpha[a]++; fg++ }
        }
        fraction = if (total == 0) 0f else fg.toFloat() / total
        // Failing either threshold also clears depth. A 100×100 frame searches 2500 pixels and
        // needs at least 750 of them in the foreground.
        if (fg < minSamples || fg < minFraction * total) { depth = Float.NaN; return false }
        // Median of the histogram.
        var acc = 0; var median = 1
        // (fg + 1) / 2 is the lower median rank; with fg = 5 the loop stops once 3 pixels have
        // been counted.
        for (a in 1..254) { acc += alpha[a]; if (acc >= (fg + 1) / 2) { median = a; break } }
        val z = DepthCodec.decode(median)
        // A jump of more than 30% restarts smoothing.
        depth = if (depth.isNaN() || abs(z - depth) > depth * 0.3f) z else depth + smooth * (z - depth)
        return true
    }

    /**
     * The histogram buffer is kept across calls and cleared at the start of each update.
     */
    private val alpha = IntArray(256)
}
