/*
 * Builds and reads 4x4 poses stored column-major in 16-float arrays, with the basis axes starting
 * at offsets 0, 4 and 8 and the translation at 12. cameraPoint lifts a pixel to camera space using
 * FrameMeta's pinhole intrinsics, and unproject passes that point through toWorld with
 * cameraToWorld.
 */
package com.cydelor.lbf

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin

/**
 * Column-major 4x4 pose helpers. Column 0 = +X,
 * column 1 = +Y, column 2 = +Z, column 3 = t.
 */
object PerspPose {
    /** Toward-scene direction = -column2. */
    fun forward(m: FloatArray): FloatArray = floatArrayOf(-m[8], -m[9], -m[10])

    /**
     * Translation column, offsets 12 to 14.
     */
    fun position(m: FloatArray): FloatArray = floatArrayOf(m[12], m[13], m[14])

    /**
     * Camera-space point of pixel (u,v) at distance [z] along the optical
     * axis (camera looks down -Z).
     */
    fun cameraPoint(meta: FrameMeta, u: Float, v: Float, z: Float): FloatArray =
        floatArrayOf((u - meta.cx) * z / meta.fx, (v - meta.cy) * z / meta.fy, -z)

    /** Transforms point p by column-major m → world. */
    fun toWorld(m: FloatArray, p: FloatArray): FloatArray = floatArrayOf(
        m[0] * p[0] + m[4] * p[1] + m[8] * p[2] + m[12],
        m[1] * p[0] + m[5] * p[1] + m[9] * p[2] + m[13],
        m[2] * p[0] + m[6] * p[1] + m[10] * p[2] + m[14],
    )

    /** Pixel (u,v) at camera-space distance [z] → world (meta's camera pose). */
    fun unproject(meta: FrameMeta, u: Float, v: Float, z: Float): FloatArray =
        toWorld(meta.cameraToWorld, cameraPoint(meta, u, v, z))

    /** Pitch-down of the toward-scene direction below the horizontal, degrees
     *  (+90 = straight down). */
    fun pitchDownDeg(meta: FrameMeta): Float {
        val f = forward(meta.cameraToWorld)
        val u = meta.upWorld
        // Minus the dot of forward with world up, so a camera looking straight down (forward =
        // -up) gives d = 1 and 90 degrees, and a level camera gives 0.
        val d = -(f[0] * u[0] + f[1] * u[1] + f[2] * u[2])
        // Rounding can push d slightly past ±1, which would make asin return NaN, so it is clamped
        // first.
        return Math.toDegrees(asin(d.coerceIn(-1f, 1f).toDouble())).toFloat()
    }

    /** Column-major pose: rotate [yaw] rad about +Y, translate (x, y, z). */
    fun yawPose(yaw: Float, x: Float, y: Float, z: Float): FloatArray {
        // With yaw 0 the rotation block is the identity, and the pose is a pure translation.
        val c = cos(yaw); val s = sin(yaw)
        return floatArrayOf(
            c, 0f, -s, 0f,   // col 0 = +X
            0f, 1f, 0f, 0f,  // col 1 = +Y
            s, 0f, c, 0f,    // col 2 = +Z
            x, y, z, 1f,     // col 3 = t
        )
    }
}
