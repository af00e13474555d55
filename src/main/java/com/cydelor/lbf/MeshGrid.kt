/*
 * Computes vertex-grid dimensions for an image from a chosen longest-side vertex count and builds
 * the triangle index list for such a grid. LEVELS supplies the candidate counts, coarsest first.
 */
package com.cydelor.lbf

import kotlin.math.roundToInt

/**
 * Memory Universe photo sheets — pure grid geometry, kept off the GL path.
 */
object MeshGrid {
    /** Longest-side grid sizes, coarsest first. */
    val LEVELS = intArrayOf(64, 96, 128, 160)

    /**
     * Fill `out[0]` (nx) and `out[1]` (ny) with the grid for an image of w x h whose
     * longest side has [longest] vertices (at least 2 per side). The caller owns `out`.
     */
    fun dims(longest: Int, w: Int, h: Int, out: IntArray) {
        val L = longest.coerceAtLeast(2)
        if (w >= h) {
            out[0] = L
            // The short side keeps the aspect ratio; for example, 4000x3000 at L = 128 gives ny =
            // round(96.0) = 96.
            out[1] = maxOf(2, (L.toFloat() * h / w).roundToInt())
        } else {
            out[1] = L
            out[0] = maxOf(2, (L.toFloat() * w / h).roundToInt())
        }
    }

    /**
     * Two triangles per cell; vertex id = y*nx + x.
     */
    fun indices(nx: Int, ny: Int): ShortArray {
        // Six indices per cell; for example, a 128x96 grid needs 127*95*6 = 72390 entries.
        val idx = ShortArray((nx - 1) * (ny - 1) * 6)
        var k = 0
        for (j in 0 until ny - 1) for (i in 0 until nx - 1) {
            val v = j * nx + i                     // both triangles share the v2–v3 diagonal
            val v2 = v + 1
            val v3 = v + nx
            val v4 = v3 + 1
            // Triangles (v, v+1, v+nx) and (v+1, v+nx+1, v+nx) share the same winding order.
            idx[k++] = v.toShort(); idx[k++] = v2.toShort(); idx[k++] = v3.toShort()
            idx[k++] = v2.toShort(); idx[k++] = v4.toShort(); idx[k++] = v3.toShort()
        }
        return idx
    }
}
