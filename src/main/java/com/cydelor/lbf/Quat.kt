/*
 * Quaternion helpers working on raw floats. angleDeg compares two orientations. fromMatrix writes
 * the rotation of a column-major 4x4 matrix into a caller-supplied array as x, y, z, w.
 */
package com.cydelor.lbf

import kotlin.math.max
import kotlin.math.sqrt

/** Tiny pure-JVM quaternion math. No Android deps, so it's unit-testable and
 *  usable from any thread. */
object Quat {

    /** Angle in degrees between two unit quaternions (0 = identical, up to 180). */
    fun angleDeg(
        ax: Float, ay: Float, az: Float, aw: Float,
        bx: Float, by: Float, bz: Float, bw: Float,
    ): Float {
        // Taking the absolute value treats q and -q as the same rotation. Clamping to 1 stops
        // rounding from pushing the dot past 1.
        val dot = kotlin.math.abs(
            ax.toDouble() * bx + ay.toDouble() * by + az.toDouble() * bz + aw.toDouble() * bw
        ).coerceAtMost(1.0)
        // atan2 of the half angle's sine and cosine stays accurate near 0, where acos loses
        // precision. A dot of 1 gives 0 degrees and a dot of 0 gives 180.
        return Math.toDegrees(2.0 * kotlin.math.atan2(kotlin.math.sqrt(max(0.0, 1.0 - dot * dot)), dot)).toFloat()
    }

    /**
     * Rotation quaternion [x,y,z,w] from the upper-left 3x3 of a 16-float column-major
     * matrix. Shepperd's method — no dependencies, stable for all orientations.
     */
    fun fromMatrix(m: FloatArray, out: FloatArray) {
        val m00 = m[0]; val m10 = m[1]; val m20 = m[2]
        val m01 = m[4]; val m11 = m[5]; val m21 = m[6]
        val m02 = m[8]; val m12 = m[9]; val m22 = m[10]
        val tr = m00 + m11 + m22
        var x: Float; var y: Float; var z: Float; var w: Float
        // Each branch builds s from the largest of the trace and the diagonal terms, which keeps
        // the divisor away from zero. The identity matrix takes this branch with s = 4, giving w =
        // 1 and x = y = z = 0.
        if (tr > 0f) {
            val s = sqrt(tr + 1f) * 2f
            w = 0.25f * s; x = (m21 - m12) / s; y = (m02 - m20) / s; z = (m10 - m01) / s
        } else if (m00 > m11 && m00 > m22) {
            val s = sqrt(1f + m00 - m11 - m22) * 2f
            w = (m21 - m12) / s; x = 0.25f * s; y = (m01 + m10) / s; z = (m02 + m20) / s
        } else if (m11 > m22) {
            val s = sqrt(1f + m11 - m00 - m22) * 2f
            w = (m02 - m20) / s; x = (m01 + m10) / s; y = 0.25f * s; z = (m12 + m21) / s
        } else {
            val s = sqrt(1f + m22 - m00 - m11) * 2f
            w = (m10 - m01) / s; x = (m02 + m20) / s; y = (m12 + m21) / s; z = 0.25f * s
        }
        // The result is renormalised; a near-zero norm is replaced by 1 so the division never hits
        // zero.
        val n = sqrt(x * x + y * y + z * z + w * w).let { if (it < 1e-6f) 1f else it }
        out[0] = x / n; out[1] = y / n; out[2] = z / n; out[3] = w / n
    }
}
