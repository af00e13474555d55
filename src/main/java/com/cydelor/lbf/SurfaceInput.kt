package com.cydelor.lbf

/**
 * Immutable per-frame perception snapshot.
 * [up] — gravity up in CAMERA coordinates.
 * [focusM] — focus distance clamped to [0.6, 3.5] m; 1.5 m when unknown.
 */
class SurfaceInput(
    val depthTex: Int,
    val w: Int, val h: Int,
    val fx: Float, val fy: Float, val cx: Float, val cy: Float,
    val up: FloatArray,
    val focusM: Float,
)
