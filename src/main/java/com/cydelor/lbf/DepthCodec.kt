/*
 * Packs metric depth into one byte, spacing codes 1..254 evenly in 1/Z between FAR_M and NEAR_M,
 * and unpacks it on the CPU and in GLSL with the same constants.
 */
package com.cydelor.lbf

import kotlin.math.roundToInt

/**
 * Fixed range-inverse encoding from metric depth to the 8-bit texture path.
 * One monotone (1/Z) curve: near and far depths keep matching precision, and
 * invalid depths collapse onto the single code 0.
 */
object DepthCodec {
    /** Clamp range, meters. Outside it [encode] yields 0 (invalid). */
    const val NEAR_M = 0.25f
    const val FAR_M = 8f
    private const val INV_NEAR = 1f / NEAR_M   // 4 at 0.25m
    private const val INV_FAR = 1f / FAR_M     // 0.125 at 8m

    /**
     * Non-finite or out-of-range → 0 (invalid). [NEAR_M, FAR_M]
     * → linear in inverse depth onto 1..254. Mirror of the GLSL decode:
     * `mix(INV_FAR, INV_NEAR, (c-1)/253)` then `1/inv`.
     */
    fun encode(zMeters: Float): Int {
        if (zMeters.isNaN() || zMeters < NEAR_M || zMeters > FAR_M) return 0
        val t = (1f / zMeters - INV_FAR) / (INV_NEAR - INV_FAR)   // 1/Z → 0..1
        // E.g. 1 m: t=(1-0.125)/3.875≈0.226, times 253 rounds to 57, giving code 58; FAR_M maps to
        // 1, NEAR_M to 254, and 255 is never produced.
        return 1 + (t * 253f).roundToInt().coerceIn(0, 253)
    }

    /** Inverse of [encode] for codes 1..254 (invalid 0 and ceiling 255 → NaN). */
    fun decode(code: Int): Float {
        if (code !in 1..254) return Float.NaN
        // Code 58 gives 1/(0.125+57/253·3.875)≈1.002 m, the quantisation error of one step.
        val inv = INV_FAR + (code - 1) / 253f * (INV_NEAR - INV_FAR)
        return 1f / inv
    }

    /**
     * Fragment-shader twin of [decode], taking the alpha channel in 0..1. Codes 0 and 255
     * return -1.0. Keep the literals identical to the constants above.
     */
    const val GLSL = """
float lbfDepth(float a) {
  float c = floor(a * 255.0 + 0.5);
  if (c < 0.5 || c > 254.5) return -1.0;
  float inv = 0.125 + (c - 1.0) / 253.0 * (4.0 - 0.125);
  return 1.0 / inv;
}
"""
}
