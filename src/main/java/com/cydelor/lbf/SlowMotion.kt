/*
 * Derives capture frame rates, ring-buffer sizes and delay caps from a slow-motion rate. Every
 * function is a stateless calculation. slotsFor() sizes a ring, delayCap() turns that size into
 * the cap handed to a burst, and UNIQUE_PER_PLAYBACK_SEC is the grid that SlowBurst snaps to.
 */
package com.cydelor.lbf

import kotlin.math.ceil
import kotlin.math.min

/** Slow-motion rate policy. Pure functions. */
object SlowMotion {
    /**
     * Equals 720·1280·4, the size of one RGBA frame at that resolution by the same formula
     * ringSlots uses.
     */
    const val BYTES_720x1280 = 3686400L
    const val MAX_EXTRA_DELAY = 2.0
    /**
     * Distinct source frames per second of playback; SlowBurst and delayCap share it.
     */
    const val UNIQUE_PER_PLAYBACK_SEC = 8

    /** Slow-motion presets: label → rate. */
    val PRESETS = linkedMapOf("Slow 75%" to 0.75f, "Slow 50%" to 0.5f)

    /** Effective export speed; a non-positive [rate] leaves [saved] unchanged. */
    fun exportSpeed(rate: Float, saved: Float) = if (rate <= 0f) saved else rate * saved

    /** Capture fps for the given rate, capped at 30. */
    fun recordFps(rate: Float, saved: Float = 1f) = min(30f, 8f / exportSpeed(rate, saved))

    /** Source time reached after [playbackSec] of playback at source speed [s]. */
    fun sourceTime(startSec: Double, s: Double, playbackSec: Double) = s * playbackSec + startSec

    /** How many RGBA frames of [w]x[h] fit in [budgetBytes], kept within 8..40. */
    fun ringSlots(budgetBytes: Long, w: Int, h: Int) =
        (budgetBytes / (w.toLong() * h * 4L)).toInt().coerceIn(8, 40)

    /** Ring slots needed at [rate], limited by the memory budget. */
    fun slotsFor(rate: Double, budgetBytes: Long, w: Int, h: Int) =
        min(ringSlots(budgetBytes, w, h), ceil(16.0 / rate).toInt() + 2)

    /** Largest delay a ring of [slots] can absorb at [rate], capped at [MAX_EXTRA_DELAY]. */
    fun delayCap(slots: Int, rate: Double) =
        min(MAX_EXTRA_DELAY, (slots - 2) * rate / UNIQUE_PER_PLAYBACK_SEC)
}
