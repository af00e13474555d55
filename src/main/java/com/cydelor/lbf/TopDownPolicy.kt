/*
 * Maps a pitch angle to an upward lift for the virtual camera as a stateless function.
 */
package com.cydelor.lbf

/**
 * Pitch → projection-lift policy for the top-down/looking-down view.
 */
object TopDownPolicy {
    /**
     * Degrees to lift the virtual-camera look direction above the horizon for
     * a looking-down [pitchDeg]. Ramps in from −5° to 3°, holds the full 15°
     * up to 15°, then tapers linearly, never exceeding 52° − pitch (zero from
     * 52° on). NaN gives no lift.
     */
    fun liftDeg(pitchDeg: Float): Float {
        if (pitchDeg.isNaN()) return 0f
        // At pitch 30, up = 1 and down ≈ 0.667, giving 10°, under the 22° cap.
        val up = ((pitchDeg + 5f) / 8f).coerceIn(0f, 1f)
        val down = 1f - ((pitchDeg - 15f) / 45f).coerceIn(0f, 1f)
        val maxLift = maxOf(0f, 52f - pitchDeg)
        return minOf(TopDownConst.MAX_LIFT_DEG * minOf(up, down), maxLift)
    }
}
