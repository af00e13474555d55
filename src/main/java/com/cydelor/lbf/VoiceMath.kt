/*
 * Turns slider values into pitch-shift ratios and display text, in either an octave mode or a
 * semitone (speech-friendly) mode. snap keeps a value inside the mode's range and on the 0.25
 * grid, and then ratio turns it into a frequency multiplier, which label formats.
 */
package com.cydelor.lbf

import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Pitch math for the voice path. Pure object, no Android deps; exercised by
 * [VoiceSelfTest] on-device.
 */
object VoiceMath {

    // Octave mode
    const val OCT_MIN = 3.0f
    const val OCT_MAX = 6.0f
    const val OCT_DEFAULT = 4.0f

    // Semitone mode (speech-friendly)
    const val SEMI_MIN = 3.0f
    const val SEMI_MAX = 6.0f
    const val SEMI_DEFAULT = 4.0f

    /** Slider step used by [snap] in both modes. */
    const val STEP = 0.25f

    /**
     * Clamps first, then rounds to the nearest multiple of STEP: 4.13 is 16.52 steps, which rounds
     * to 17, giving 4.25.
     */
    fun snap(x: Float, min: Float, max: Float): Float =
        (x.coerceIn(min, max) / STEP).roundToInt() * STEP

    /** Pitch ratio for the given slider value: semitones in speech mode, octaves otherwise. */
    fun ratio(speechMode: Boolean, value: Float): Float =
        if (speechMode) 2.0.pow((value / 12f).toDouble()).toFloat() else 2.0.pow(value.toDouble()).toFloat()

    /** Human-readable label, e.g. "+4.00 oct = +48 st (×16.0)". */
    fun label(speechMode: Boolean, value: Float): String =
        if (speechMode) "Speech-friendly +${"%.2f".format(value)} st (×${"%.3f".format(ratio(true, value))})"
        else "+${"%.2f".format(value)} oct = +${"%.0f".format(12f * value)} st (×${"%.1f".format(ratio(false, value))})"
}
