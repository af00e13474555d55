/*
 * Builds a column-major 4x4 transform that swings the camera about a screen-horizontal axis
 * through a pivot in front of it, with the swing limited by a chord length. Callers get the
 * camera-space up vector from upInCamera and the pivot from pivotPoint, pass both to solve, and
 * can map points through the result with apply. solve writes identity first, so every early exit
 * leaves a no-op transform.
 */
package com.cydelor.lbf

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

class VirtualCamera(
    /** Chord-length cap on the swing around the pivot; the lift angle follows as 2·asin(cap / 2). */
    val translationCap: Float = 0.15f,
) {
    /** Capped lift angle (deg) for [translationCap]. */
    val maxLiftDeg: Float get() = Math.toDegrees(
        2.0 * asin((translationCap / 2f).coerceIn(0f, 1f).toDouble())).toFloat()

    /**
     * Rotation of up to [liftDeg] (capped at [maxLiftDeg]) about a screen-horizontal
     * axis through [pivot], written to [out] as a column-major 4x4 transform.
     * [pivot] is in camera space (-Z forward); [upCam] is world up in that space.
     * [out] stays identity when the geometry is degenerate.
     *
     * Returns the magnitude of the applied angle (deg).
     */
    fun solve(liftDeg: Float, pivot: FloatArray, upCam: FloatArray, out: FloatArray): Float {
        identity(out)
        // Angles under 1e-4 rad, including negative requests, return 0 with out left as identity.
        val maxTh = Math.toRadians(minOf(liftDeg, maxLiftDeg).toDouble())
        if (maxTh < 1e-4) return 0f
        // screen-horizontal axis a = normalize(up_y, -up_x). Orthogonal to the screen
        // projection of upCam (their 2D dot is up_y*up_x + (-up_x)*up_y = 0).
        var ax = upCam[1]; var ay = -upCam[0]
        val an = hypot(ax.toDouble(), ay.toDouble()).toFloat()
        if (an < 1e-3f) return 0f                 // view axis is world up: no horizontal to swing about
        ax /= an; ay /= an

        val mx = pivot[0]; val my = pivot[1]; val mz = pivot[2]
        // Because a has no z component, a × M reduces to these products.
        val grx = ay * mz; val gry = -ax * mz; val grz = ax * my - ay * mx   // a × M
        // the sign of up · (a × M) picks the swing direction
        val charge = upCam[0] * grx + upCam[1] * gry + upCam[2] * grz
        // When up is nearly orthogonal to a × M, no swing direction is chosen and out stays
        // identity.
        if (kotlin.math.abs(charge) < 1e-6f) return 0f

        val theta = if (charge > 0f) -maxTh else maxTh    // positive charge -> -maxTh

        // R = cosθ I + sinθ [a]_× + (1-cosθ) a aᵀ ;  v = M - R M, so x -> R x + v fixes the pivot
        val c = cos(theta).toFloat(); val s = sin(theta).toFloat(); val k = 1f - c
        // These are the terms of the formula above with a_z = 0, which removes the k terms from
        // row and column 2.
        val r00 = c + k * ax * ax; val r01 = k * ax * ay; val r02 = s * ay
        val r10 = k * ax * ay; val r11 = c + k * ay * ay; val r12 = -s * ax
        val r20 = -s * ay; val r21 = s * ax; val r22 = c
        val vx = mx - (r00 * mx + r01 * my + r02 * mz)
        val vy = my - (r10 * mx + r11 * my + r12 * mz)
        val vz = mz - (r20 * mx + r21 * my + r22 * mz)
        // column-major inverse of x -> R x + v; the remaining entries keep identity's values
        out[0] = r00; out[1] = r01; out[2] = r02
        out[4] = r10; out[5] = r11; out[6] = r12
        out[8] = r20; out[9] = r21; out[10] = r22
        out[12] = -(r00 * vx + r10 * vy + r20 * vz)
        out[13] = -(r01 * vx + r11 * vy + r21 * vz)
        out[14] = -(r02 * vx + r12 * vy + r22 * vz)
        // Returns the unsigned angle; the sign chosen from charge is not reported.
        return Math.toDegrees(maxTh).toFloat()
    }

    companion object {
        fun identity(m: FloatArray) { m.fill(0f); m[0] = 1f; m[5] = 1f; m[10] = 1f; m[15] = 1f }

        /** Rotates world [up] into camera space by the transpose of the column-major
         *  [c2w]'s rotation part. */
        fun upInCamera(c2w: FloatArray, up: FloatArray, out: FloatArray) {
            out[0] = c2w[0] * up[0] + c2w[1] * up[1] + c2w[2] * up[2]
            out[1] = c2w[4] * up[0] + c2w[5] * up[1] + c2w[6] * up[2]
            out[2] = c2w[8] * up[0] + c2w[9] * up[1] + c2w[10] * up[2]
        }

        /** Pivot = the image center unprojected to depth [z] with the given
         *  intrinsics, in camera space (-Z forward). */
        fun pivotPoint(z: Float, w: Int, h: Int, fx: Float, fy: Float,
                       cx: Float, cy: Float, out: FloatArray) {
            // Example: w 1000, cx 480, z 2 and fx 800 give (500 − 480)·2/800 = 0.05; a centered
            // principal point gives 0.
            out[0] = (w * 0.5f - cx) * z / fx
            out[1] = (h * 0.5f - cy) * z / fy
            out[2] = -z
        }

        /** Applies the column-major transform [m] to the point (x, y, z). */
        fun apply(m: FloatArray, x: Float, y: Float, z: Float, out: FloatArray) {
            out[0] = m[0] * x + m[4] * y + m[8] * z + m[12]
            out[1] = m[1] * x + m[5] * y + m[9] * z + m[13]
            out[2] = m[2] * x + m[6] * y + m[10] * z + m[14]
        }
    }
}
