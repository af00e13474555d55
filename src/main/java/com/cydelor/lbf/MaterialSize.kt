/*
 * Converts the material scale ratio between a slider position and a clamped value, and formats its
 * label. The slider runs on a base-2 logarithmic scale, so equal slider steps multiply the ratio
 * by equal factors.
 */
package com.cydelor.lbf

import java.util.Locale

/**
 * Global material scale ratio, persisted under [PREF] and clamped to [MIN]..[MAX].
 */
object MaterialSize {
    const val PREF = "matSize"
    const val DEFAULT = 1.0f
    /** Ratio slider bounds (×). */
    const val MIN = 0.25f
    /**
     * MIN and MAX are the ends of the log slider: t = 0 maps to 0.25x, t = 0.5 to 1x and t = 1 to
     * 4x.
     */
    const val MAX = 4.0f

    /**
     * NaN is handled first because coerceIn returns NaN unchanged; any other value is pinned into
     * 0.25..4.
     */
    fun clamp(s: Float): Float = if (s.isNaN()) DEFAULT else s.coerceIn(MIN, MAX)

    /** Slider position [0,1] → ratio s, on a log₂ scale from 2^-2 to 2^2 (1.00× dead-centre). */
    fun fromT(t: Float): Float = clamp(
        Math.pow(2.0, t.coerceIn(0f, 1f) * 4.0 - 2.0).toFloat()
    )

    /** Ratio s → slider position [0,1]. */
    fun toT(size: Float): Float = ((Math.log(clamp(size).toDouble()) / Math.log(2.0)
        + 2.0) / 4.0).toFloat().coerceIn(0f, 1f)
    /** Display label for the current ratio. */
    fun label(size: Float): String =
        "Material Size: ${"%.2f".format(Locale.US, clamp(size))}x"

    /** Does Material Size affect the given material? Every material except "original". */
    fun applies(materialId: String): Boolean = materialId != "original"
}
