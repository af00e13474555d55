package com.cydelor.lbf

import kotlin.math.max
import kotlin.math.min

/**
 * The grid arithmetic, kept as pure functions of ints and floats with no android.* types.
 */
object MaterialGrid {

    /** Pixel cell for a [cell] size given at a 1080 short edge, scaled to [shortEdge]; rounded,
     *  never smaller than 4px. */
    fun cellPx(cell: Int, shortEdge: Int): Int = max(4, Math.round(cell * shortEdge / 1080f))

    /** As above, additionally scaled by [size] and capped at 2/15 of the short edge (the cap itself
     *  never below 4px). A [size] of exactly 1 uses the unscaled form. */
    fun cellPx(cell: Int, shortEdge: Int, size: Float): Int =
        if (size == 1f) cellPx(cell, shortEdge)
        else max(4, min(Math.round(cell * shortEdge / 1080f * size), max(4, Math.round(shortEdge * 2 / 15f))))

    /** Cells needed to cover [px] at [cellPx]; the final cell may overhang. */
    fun count(px: Int, cellPx: Int): Int = (px + cellPx - 1) / cellPx

    /** True when the file name of [path] starts with `atlas_`. */
    fun isAtlas(path: String): Boolean = path.substringAfterLast('/').startsWith("atlas_")
}
