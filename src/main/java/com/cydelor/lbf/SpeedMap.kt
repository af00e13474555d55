package com.cydelor.lbf

import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Pure speed-timestamp math. Keeps the capture→output PTS mapping out of the SDK classes
 * so it is JVM-testable with no Android/media dependency.
 */
object SpeedMap {
    /**
     * Map camera capture PTS to gapless speed-compressed output PTS:
     * `out = round((in - origin) / speed)`. [originUs] is the first frame's capture PTS so
     * the output starts at 0; [speed] sets the compression ratio (3.0 = 3x). Dividing in
     * f64, not integer, so sub-µs per-frame remainders do not accumulate into drift.
     */
    fun outUs(tInUs: Long, originUs: Long, speed: Float): Long =
        ((tInUs - originUs) / speed.toDouble()).roundToLong()

    /** Expected total speed-compressed output duration for a raw clip of [inMs]: `round(inMs / speed)`. */
    fun expectedMs(inMs: Long, speed: Float): Long = (inMs / speed.toDouble()).roundToLong()

    /**
     * True iff the measured output duration [actualMs] is within [tolMs] (default 200 ms) of
     * the speed-compressed expectation.
     */
    fun withinTolerance(actualMs: Long, inMs: Long, speed: Float, tolMs: Long = 200): Boolean =
        abs(actualMs - expectedMs(inMs, speed)) <= tolMs

    /** "3x" / "1.5x". */
    fun label(speed: Float): String =
        if (speed == speed.toInt().toFloat()) "${speed.toInt()}x" else "${"%.2f".format(speed).trimEnd('0')}x"
}
