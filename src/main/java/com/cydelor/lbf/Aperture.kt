/*
 * Holds an immutable normalized rectangle, with FULL spanning zero to one on both axes.
 */
package com.cydelor.lbf

/**
 * A rectangle in normalized frame coordinates; [FULL] covers the whole frame.
 */
data class Aperture(
    val x0: Float,
    val y0: Float,
    val x1: Float,
    val y1: Float,
) {
    companion object {
        val FULL = Aperture(0f, 0f, 1f, 1f)
    }
}
