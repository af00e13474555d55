/*
 * Finds the smallest cover zoom at which a crop of the camera image, shrunk toward the principal
 * point, lies wholly inside the quad that the image's four corners form after being placed at
 * depth pivotZ, moved by m and projected back to pixels. solve builds that quad once, then tests
 * candidate zooms through fits, which checks each crop corner with insideQuad, and bisects between
 * 1 and maxZoom.
 */
package com.cydelor.lbf

import kotlin.math.abs

/**
 * Cover-crop zoom solve, pure JVM.
 *
 * The camera may cover the aperture at z = 1; this finds the smallest extra zoom that
 * guarantees no aperture edge ever reads a hole. The lifted quad warps with depth, so the
 * guarantee is checked against the projected quad and the camera-plane crop INSIDE it:
 * the crop is a centered scaling of the camera rect, so "crop inside quad" == "every corner
 * ray inside the quad".
 */
object CropZoom {
    /** Max cover-zoom. */
    const val MAX_ZOOM = 1.5f

    // Aperture corners in screen-fraction UV.
    private val cornerU = floatArrayOf(0f, 1f, 1f, 0f)
    private val cornerV = floatArrayOf(0f, 0f, 1f, 1f)

    /**
     * Smallest z ≥ 1 such that every aperture corner's camera-plane ray lies inside the
     * lifted quad (projected with [m] = view·model at reference depth [pivotZ], focals (fx,fy),
     * principal (cx,cy)) for the crop of size (w/zoom, h/zoom). Returns 1.0 when the
     * rest-camera frame already covers or [pivotZ] is not positive; [maxZoom] when even
     * [maxZoom] can't cover (or a corner projects behind the near plane).
     */
    fun solve(m: FloatArray, pivotZ: Float, w: Int, h: Int,
              fx: Float, fy: Float, cx: Float, cy: Float,
              maxZoom: Float = MAX_ZOOM): Float {
        if (pivotZ.isNaN() || pivotZ <= 0f) return 1f
        val qx = FloatArray(4)
        val qy = FloatArray(4)
        for (i in 0 until 4) {
            // Corner as a camera ray: at depth z the pixel (u,v) maps to
            // x = (u-cx)*z/fx, y = (v-cy)*z/fy, z = -pivotZ.
            val x = (cornerU[i] * w - cx) * pivotZ / fx
            val y = (cornerV[i] * h - cy) * pivotZ / fy
            val z = -pivotZ
            // m is indexed column-major, with m[12..14] as the translation.
            val px = m[0] * x + m[4] * y + m[8] * z + m[12]
            val py = m[1] * x + m[5] * y + m[9] * z + m[13]
            val pz = m[2] * x + m[6] * y + m[10] * z + m[14]
            // The camera looks down -z, so -pz is the depth in front of it.
            if (-pz < 0.1f) return maxZoom      // corner not in front: no finite quad, max cover
            qx[i] = fx * px / -pz + cx
            qy[i] = fy * py / -pz + cy
        }
        // insideQuad() treats cross products below 1e-9 as on the edge.
        if (fits(cx, w, cy, h, qx, qy, 1f)) return 1f
        if (!fits(cx, w, cy, h, qx, qy, maxZoom)) return maxZoom
        var lo = 1f
        var hi = maxZoom
        // Bisection relies on every zoom above a fitting one also fitting; 14 halvings shrink the
        // default 0.5 interval to about 3e-5.
        repeat(14) {        // bisection: the interval halves each step
            val mid = (lo + hi) / 2f
            // hi always holds a zoom that fits and lo one that does not, so the result fits; e.g.
            // hi=1.2 is returned as 1.212.
            if (fits(cx, w, cy, h, qx, qy, mid)) hi = mid else lo = mid
        }
        // The true optimum has the crop tangent to the quad: any perturbation of the
        // estimated quad then breaks containment. Nudge deliberately past the
        // optimum.
        return minOf(maxZoom, hi * 1.01f)
    }

    /**
     * Accepts a point when every edge cross product that is not near zero has the same sign, so
     * either corner winding works.
     */
    private fun insideQuad(qx: FloatArray, qy: FloatArray, x: Float, y: Float): Boolean {
        var sgn = 0
        for (i in 0 until 4) {
            val j = (i + 1) % 4
            val cross = (qx[j] - qx[i]) * (y - qy[i]) - (qy[j] - qy[i]) * (x - qx[i])
            if (abs(cross) < 1e-9f) continue   // collinear numeric noise: point on the edge, harmless
            val s = if (cross > 0f) 1 else -1
            if (sgn == 0) sgn = s else if (s != sgn) return false
        }
        return true
    }

    private fun fits(cx: Float, w: Int, cy: Float, h: Int,
                     qx: FloatArray, qy: FloatArray, z: Float): Boolean {
        for (i in 0 until 4) {
            // Crop corners move toward (cx, cy) by 1/z: with w=1000, cx=500, z=1.25 the left edge
            // sits at 500-500/1.25=100.
            val px = cx + (cornerU[i] * w - cx) / z
            val py = cy + (cornerV[i] * h - cy) / z
            if (!insideQuad(qx, qy, px, py)) return false
        }
        return true
    }
}
