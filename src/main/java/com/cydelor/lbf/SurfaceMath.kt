/*
 * Turns a FrameMeta and a depth texture into a SurfaceInput by rescaling intrinsics from the meta
 * output size to the texture size, expressing world up in camera axes and clamping the focus
 * distance. Each helper falls back to a fixed value or null instead of failing on bad input.
 */
package com.cydelor.lbf

/** CPU-side helpers: frame assembly + focus-depth clamping. */
object SurfaceMath {
    /** Unit gravity-up direction in CAMERA coordinates: the transpose of the rotation
     * applied to upWorld, i.e. one dot product per camera axis. */
    fun upInCamera(c2w: FloatArray, upWorld: FloatArray): FloatArray {
        // Arrays too short for a 4x4 pose or a 3-vector fall back to +Y.
        if (c2w.size < 16 || upWorld.size < 3) return floatArrayOf(0f, 1f, 0f)
        val ux = upWorld[0]; val uy = upWorld[1]; val uz = upWorld[2]
        val gx = c2w[0] * ux + c2w[1] * uy + c2w[2] * uz
        val gy = c2w[4] * ux + c2w[5] * uy + c2w[6] * uz
        val gz = c2w[8] * ux + c2w[9] * uy + c2w[10] * uz
        val n = kotlin.math.sqrt((gx * gx + gy * gy + gz * gz).toDouble()).toFloat()
        // A near-zero or NaN length falls back to +Y rather than being divided by.
        if (n < 1e-3f || n.isNaN()) return floatArrayOf(0f, 1f, 0f)
        return floatArrayOf(gx / n, gy / n, gz / n)
    }

    /** Clamp the focus distance (0.6 m floor / 3.5 m ceiling, 1.5 m when unknown). */
    fun focusDepth(focusM: Float): Float =
        if (focusM.isNaN() || focusM <= 0f) 1.5f else focusM.coerceIn(0.6f, 3.5f)

    /** Assemble a [SurfaceInput] from a FrameMeta + the depth texture, scaling intrinsics to w x h. */
    fun fromMeta(m: FrameMeta, depthTex: Int, w: Int, h: Int, focusM: Float): SurfaceInput? {
        // Returns null for a non-positive output size, for focal lengths at or below 1 pixel, or
        // for NaN focal lengths.
        if (m.outW <= 0 || m.outH <= 0 || m.fx <= 1f || m.fy <= 1f ||
            m.fx.isNaN() || m.fy.isNaN()) return null
        // Example: a 640x480 meta with a 320x240 texture gives sx = sy = 0.5, so fx 500 becomes
        // 250.
        val sx = w.toFloat() / m.outW; val sy = h.toFloat() / m.outH
        return SurfaceInput(
            depthTex, w, h,
            m.fx * sx, m.fy * sy, m.cx * sx, m.cy * sy,
            upInCamera(m.cameraToWorld, m.upWorld), focusDepth(focusM),
        )
    }
}
