package com.cydelor.lbf

/** One timestamped observation: pose, tracking state and depth quality. */
class TdSample(
    val tNs: Long,
    val qx: Float, val qy: Float, val qz: Float, val qw: Float, // orientation quaternion
    val px: Float = Float.NaN, val py: Float = Float.NaN, val pz: Float = Float.NaN, // position
    val tracking: Boolean,
    val depthAgeMs: Float,    // depth sample age in ms
    val depthFraction: Float,
    val reproj: Float,
    val generation: Int,
)
