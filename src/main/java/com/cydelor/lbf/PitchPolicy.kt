/*
 * Reads pitch in degrees from a camera pose with pitchDeg, then feeds it to liftDeg, which
 * interpolates an extra angle from the parallel PITCH and LIFT breakpoint tables.
 */
package com.cydelor.lbf

/**
 * Maps camera pitch to an extra lift angle via a piecewise-linear table.
 */
object PitchPolicy {
    val PITCH = floatArrayOf(0f, 3f, 15f, 22f, 30f, 45f, 60f)
    val LIFT = floatArrayOf(0f, 6f, 8f, 12f, 10f, 5f, 0f)

    const val MAX_TOTAL_DEG = 52f   // upper bound on pitch + lift

    /**
     * Pitch (deg) from a camera-to-world matrix and a world-up axis: the arcsine of the
     * dot product of the matrix's third column with `up`.
     */
    fun pitchDeg(c2w: FloatArray, up: FloatArray): Float {
        // The clamp keeps rounding past ±1 from making asin return NaN.
        val s = (c2w[8] * up[0] + c2w[9] * up[1] + c2w[10] * up[2])
            .coerceIn(-1f, 1f)
        return Math.toDegrees(kotlin.math.asin(s.toDouble())).toFloat()
    }

    /** Lift (deg) interpolated from the table; 0 outside it, capped so pitch + lift stays within MAX_TOTAL_DEG. */
    fun liftDeg(pitch: Float): Float {
        if (pitch.isNaN() || pitch <= PITCH[0] || pitch >= PITCH[PITCH.size - 1]) return 0f
        // Pitch 18 stops at i = 3, giving t = 3/7 and a lift of 8 + 4·3/7 ≈ 9.71.
        var i = 1; while (pitch > PITCH[i]) i++
        val t = (pitch - PITCH[i - 1]) / (PITCH[i] - PITCH[i - 1])
        val l = LIFT[i - 1] + (LIFT[i] - LIFT[i - 1]) * t
        // Pitch 50 interpolates to about 3.33 but is capped at 52 − 50 = 2.
        return minOf(l, maxOf(0f, MAX_TOTAL_DEG - pitch))
    }

}
