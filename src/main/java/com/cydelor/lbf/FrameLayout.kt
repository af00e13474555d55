package com.cydelor.lbf

/**
 * One layout cell: its source id and size, its placement (cx/cy/rx/ry) and the timeline
 * slice [u0,u1] it samples.
 */
class FrameLayout(
    val id: String,
    val w: Int, val h: Int,
    val cx: Float, val cy: Float, val rx: Float, val ry: Float,
    val u0: Float, val u1: Float,
)
