/*
 * Turns a stream of per-frame motion scores into the start times of motion bursts. feed() must be
 * called in increasing time order. Each call builds its thresholds from the calm scores held in a
 * ring buffer, and counts consecutive hits until need of them fire. Firing disarms the detector
 * until the score stays below the lower threshold for quiet seconds.
 */
package com.cydelor.lbf

import kotlin.math.abs

/**
 * Detects the onset of a motion burst. A frame counts as a hit when its score exceeds an
 * adaptive threshold built from the median and median absolute deviation of recent calm
 * scores (never below [floorHi]); [need] consecutive hits fire. After firing, detection
 * re-arms once the score has stayed below the lower threshold for [quiet] seconds.
 */
class MotionOnset(
    private val need: Int = 3, // consecutive frames above threshold to fire
    private val quiet: Double = 0.20, // seconds of calm required before re-arming
    private val floorHi: Float = 0.012f, // lowest allowed upper threshold
) {
    /**
     * Keeps growing after the buffer is full. n % 45 gives the next slot, and min(n, 45) gives the
     * number of valid entries.
     */
    private var n = 0 // scores written to the history so far
    private var run = 0
    private var runStart = 0.0
    private val hist = FloatArray(45) // ring buffer of recent calm scores
    private var armed = true
    private var quietSince = -1.0

    /**
     * Setting n to 0 makes the old contents of hist ignored until they are overwritten.
     */
    fun reset() { n = 0; armed = true; run = 0; quietSince = -1.0 }

    /**
     * Feed one frame's motion [score] at time [t]. [suppress] true suppresses detection.
     * Returns the time of the burst's first frame when a burst is newly detected, else NaN.
     */
    fun feed(t: Double, score: Float, suppress: Boolean): Double {
        // Suppressed frames only clear the hit run. History, arming and the quiet timer are left
        // unchanged.
        if (suppress) { run = 0; return Double.NaN }
        val k = minOf(n, hist.size)
        val s = hist.copyOf(k)
        s.sort()
        // For an even k this takes the upper of the two middle values.
        val med = if (k == 0) score else s[k / 2]
        val dev = FloatArray(k)
        for (i in 0 until k) dev[i] = abs(s[i] - med)
        dev.sort()
        // The MAD never goes below 0.0015, so a perfectly steady history cannot produce a
        // threshold that sits right on the median.
        val mad = maxOf(if (k == 0) 0f else dev[k / 2], 0.0015f)
        // Example: a median of 0.005 with the MAD held at 0.0015 gives hi = max(0.012, 0.011) =
        // 0.012 and lo = max(0.006, 0.008) = 0.008.
        val hi = maxOf(floorHi, 4f * mad + med)
        val lo = maxOf(floorHi / 2f, 2f * mad + med)
        // While disarmed, frames never enter the history, so the burst itself cannot raise the
        // thresholds.
        if (!armed) {
            if (score < lo) {
                if (quietSince < 0) quietSince = t
                // Any score at or above lo restarts the quiet timer, so the detector re-arms only
                // after an unbroken 0.20 s below lo.
                if (t - quietSince >= quiet) armed = true
            } else quietSince = -1.0
            return Double.NaN
        }
        // Fire only once enough calm history exists for a meaningful threshold.
        if (score > hi && k >= 8) {
            // The first hit of a run records its time. With need = 3, hits at 1.000, 1.033 and
            // 1.066 return 1.000.
            if (run++ == 0) runStart = t
            if (run >= need) { armed = false; run = 0; quietSince = -1.0; return runStart }
        } else {
            // While fewer than 8 calm scores are stored, high scores also come here, so the
            // history fills up during warm-up.
            run = 0
            // Only frames that are not hits are stored, which keeps the baseline built from calm
            // motion.
            hist[n++ % hist.size] = score
        }
        return Double.NaN
    }
}
