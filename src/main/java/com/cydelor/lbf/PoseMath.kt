/*
 * Turns two rotation matrices into the yaw, pitch and angle between a locked camera direction and
 * the current one, as a stateless pure function that PoseTracker calls on every sensor sample.
 */
package com.cydelor.lbf

import kotlin.math.acos
import kotlin.math.atan2

object PoseMath {
    /**
     * Yaw, pitch and tilt (degrees) of the current pose relative to a locked
     * one, from the rotation matrices `ref` (locked) and `cur`.
     *
     * The current camera direction (-Z, read from m[2], m[5], m[8]) is
     * expressed in the locked frame via dot products with `ref`'s columns.
     */
    fun relative(ref: FloatArray, cur: FloatArray): FloatArray {
        // d = -Z of the current pose, in world coordinates
        val dx = -cur[2]; val dy = -cur[5]; val dz = -cur[8]
        // c = R_lock^T · d  (world -> locked frame)
        val cx = ref[0] * dx + ref[3] * dy + ref[6] * dz
        // Each component is a dot product of d with one column of ref.
        val cy = ref[1] * dx + ref[4] * dy + ref[7] * dz
        val cz = ref[2] * dx + ref[5] * dy + ref[8] * dz
        val rad2deg = (180f / Math.PI).toFloat()
        // -cz is the forward component in the locked frame, so yaw and pitch are 0 when facing the
        // locked direction. For example, cx=1 and cz=0 gives a yaw of 90.
        val yaw = atan2(cx, -cz) * rad2deg           // rotation about the locked Y axis
        val pitch = atan2(cy, -cz) * rad2deg         // rotation about the locked X axis
        // The clamp keeps rounding from pushing the value past ±1, where acos would return NaN.
        val tilt = acos((-cz).coerceIn(-1f, 1f)) * rad2deg // angle between current and locked camera direction, 0..180
        return floatArrayOf(yaw, pitch, tilt)
    }
}
