/*
 * Pose arithmetic on column-major 4x4 float arrays for the keyframe cache: translation distance,
 * rotation angle, the key camera's pose relative to the current camera, and matrix product.
 */
package com.cydelor.lbf

import kotlin.math.acos
import kotlin.math.sqrt

object CachePose {
    /** Metres between the translations (elements 12 to 14) of [a] and [b]. */
    fun distance(a: FloatArray, b: FloatArray): Float {
        val dx = a[12] - b[12]; val dy = a[13] - b[13]; val dz = a[14] - b[14]
        return sqrt(dx * dx + dy * dy + dz * dz)
    }

    /** Degrees between the rotations of [a] and [b]: acos((trace(Ra^T·Rb) − 1) / 2). */
    fun rotationDeg(a: FloatArray, b: FloatArray): Float {
        var tr = 0f
        for (c in 0 until 3) for (r in 0 until 3) tr += a[c * 4 + r] * b[c * 4 + r]
        // The clamp keeps rounding from pushing the cosine past ±1, where acos returns NaN.
        return Math.toDegrees(acos(((tr - 1f) / 2f).coerceIn(-1f, 1f)).toDouble()).toFloat()
    }

    /**
     * [out] = inverse([cur])·[key] for a rigid [cur]: the key camera's frame in the current
     * camera's. Each column v of key becomes R^T·(v.xyz − t·v.w), keeping v.w.
     */
    fun relative(cur: FloatArray, key: FloatArray, out: FloatArray) {
        for (c in 0 until 4) {
            val w = key[c * 4 + 3]
            for (r in 0 until 3) {
                var s = 0f
                for (k in 0 until 3) s += cur[r * 4 + k] * (key[c * 4 + k] - cur[12 + k] * w)
                out[c * 4 + r] = s
            }
            out[c * 4 + 3] = w
        }
    }

    /** [out] = [a]·[b]; [out] must be neither input. */
    fun mul(a: FloatArray, b: FloatArray, out: FloatArray) {
        for (c in 0 until 4) for (r in 0 until 4) {
            var s = 0f
            for (k in 0 until 4) s += a[k * 4 + r] * b[c * 4 + k]
            out[c * 4 + r] = s
        }
    }
}
