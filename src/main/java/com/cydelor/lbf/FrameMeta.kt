/*
 * Per-frame camera metadata that the AR render thread hands to the GL stages.
 */
package com.cydelor.lbf

/**
 * One camera frame: timestamps, the AR session epoch, output size, pinhole intrinsics in output
 * pixels, the column-major camera-to-world pose, world up and the depth state.
 */
class FrameMeta(
    val timestampNs: Long,
    val sessionEpoch: Int,
    val outW: Int,
    val outH: Int,
    val fx: Float,
    val fy: Float,
    val cx: Float,
    val cy: Float,
    val cameraToWorld: FloatArray,
    val upWorld: FloatArray,
    val tracking: Boolean,
    val depthLive: Boolean,
    val depthAgeMs: Float,
    val depthTimestampNs: Long,
)
