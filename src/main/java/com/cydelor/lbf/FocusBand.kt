/*
 * Marks each cell of a coarse grid as inside or outside a tilted focus band by testing the cell
 * centre's distance to the band's centre line.
 */
package com.cydelor.lbf

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Which grid cells lie in the in-focus band: a line through (0.5, focusY) tilted by `angleRad`;
 * a cell is in focus when its signed perpendicular distance to that line is within width/2.
 */
object FocusBand {
    /** Row-major mask over a gw×gh grid: true where the cell is in focus. u=(i+.5)/gw, v=1-(j+.5)/gh,
     *  with the horizontal offset from centre scaled by `aspect`. */
    fun mask(gw: Int, gh: Int, focusY: Float, width: Float, angleRad: Float, aspect: Float): BooleanArray {
        val out = BooleanArray(gw * gh)
        for (j in 0 until gh) {
            for (i in 0 until gw) {
                val ux = (i + 0.5f) / gw
                // Rows count downward while v counts upward, so row 0 sits at the top, with v near
                // 1.
                val uy = 1f - (j + 0.5f) / gh
                val px = (ux - 0.5f) * aspect
                val py = uy - focusY
                // Projects the offset onto the band normal (−sin, cos). At angle 0, d = py, so
                // with focusY 0.5 and width 0.2 the cells with v in [0.4, 0.6] pass.
                val d = -sin(angleRad) * px + cos(angleRad) * py
                out[j * gw + i] = abs(d) <= 0.5f * width
            }
        }
        return out
    }
}
