/*
 * Holds the top-down lift limit and its unit-circle chord length.
 */
package com.cydelor.lbf

import kotlin.math.sin

object TopDownConst {
    // Maximum lift angle in degrees.
    const val MAX_LIFT_DEG = 15.0f

    // 2 * sin(7.5 deg): chord length for MAX_LIFT_DEG on a unit circle.
    val CAP: Float = (sin(Math.toRadians(7.5)) * 2.0).toFloat()
}
