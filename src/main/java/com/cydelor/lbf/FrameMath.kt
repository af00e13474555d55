/*
 * Pure float helpers for the frame layout. reserve() gives how far a window can move before
 * leaving [0, 1], shift() turns a normalised pose into an offset inside that room, and uv() maps
 * cell-local coordinates through the window. progress(), revealZoomStart(), revealZoom() and
 * zoomCentre() turn a shrinking scale into reveal progress, a starting zoom, a zoom that decays to
 * 1 and a zoom centre. smooth() eases a value toward a target with a time constant.
 */
package com.cydelor.lbf

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.tanh

/**
 * Frame geometry helpers: pose-driven shifts within the available reserve, UV mapping,
 * reveal progress / zoom and time-constant smoothing.
 */
object FrameMath {
    /** Signed pose → axis mapping: +x maps to increasing u, +y to decreasing v. */
    const val SIGN_X = +1f
    const val SIGN_Y = -1f

    /** Extra canvas zoom for the drift. */
    const val OVERSCAN = 1.04f

    /** Never spend the full per-axis reserve — leaves headroom so the edge never shows. */
    private const val RESERVE_USE = 0.99f

    /** Soft amplitude limit: tanh bends the value asymptotically towards ±limit (slope 1 at 0).
     *  Non-positive limits and NaN give 0. */
    fun softClamp(x: Float, limit: Float): Float {
        if (limit <= 0f || x.isNaN()) return 0f
        // For example, softClamp(0.5, 1) = tanh(0.5) ≈ 0.462, just under the linear 0.5.
        return limit * tanh(x / limit)
    }

    /** Largest |offset| along one axis that keeps a window of `size` centred at `c` inside [0,1];
     *  never negative. */
    fun reserve(c: Float, size: Float): Float =
        maxOf(0f, minOf(c - size / 2f, 1f - c - size / 2f))

    /** pose · reserve · move → the signed offset on one axis, soft-limited to the usable reserve. */
    fun shift(poseN: Float, reserve: Float, move: Float, sign: Float): Float =
        softClamp(sign * poseN * reserve * move, RESERVE_USE * reserve)

    /** Cell-local coordinate `o` → absolute coordinate for a window of `size` centred at `c`, plus `shift`. */
    fun uv(o: Float, c: Float, size: Float, shift: Float): Float =
        (o - 0.5f) * size + c + shift

    /** 0 while `scale` is 1, 1 once it has reached `finalScale` (1 if there is no span). */
    fun progress(scale: Float, finalScale: Float): Float {
        val span = 1f - finalScale
        if (span < 0.0001f) return 1f
        // For example, finalScale 0.5 and scale 0.75 give span 0.5 and a ratio of 0.5, so progress
        // is 0.5.
        return 1f - ((scale - finalScale) / span).coerceIn(0f, 1f)
    }

    /** Starting zoom of the reveal from the region's extent vs the viewport, in [1, 3]. */
    fun revealZoomStart(rx: Float, ry: Float, fvx: Float, fvy: Float): Float {
        val ex = rx / fvx; val ey = ry / fvy
        if (ex <= 0f || ey <= 0f) return 1f
        // For example, rx = 0.2, ry = 0.3 and a unit viewport give max(5, 3.33) × 0.515 ≈ 2.58.
        val dynamic = 0.515f * maxOf(1f / ex, 1f / ey)
        return dynamic.coerceIn(1f, 3f)
    }

    /** Zoom during the reveal: `mStart^(1 − p)` with p = ln(scale) / ln(finalScale) in [0,1],
     *  so it starts at `mStart` and reaches 1 at `finalScale`. */
    fun revealZoom(scale: Float, finalScale: Float, mStart: Float): Float {
        if (finalScale >= 0.999f || finalScale <= 0f || mStart <= 1f) return 1f
        // For example, with finalScale 0.5, a scale of about 0.707 gives progress 0.5, so the zoom
        // is √mStart.
        val progress = (ln(scale.coerceIn(0.0001f, 1f)) / ln(finalScale)).coerceIn(0f, 1f)
        return exp((1f - progress) * ln(mStart))
    }

    /** Zoom centre: 0.5 at zoom 1, moving to `oAp` as the zoom approaches `mStart`
     *  (range-normalised over [1, mStart]). */
    fun zoomCentre(m: Float, mStart: Float, oAp: Float): Float {
        // The guard avoids dividing by zero when mStart is at or near 1, pinning the centre at
        // 0.5.
        val t = if (mStart - 1f < 0.0001f) 0f else ((m - 1f) / (mStart - 1f)).coerceIn(0f, 1f)
        return (oAp - 0.5f) * t + 0.5f
    }

    /** First-order time-constant smoothing toward `target` (negative dt counts as 0). */
    fun smooth(cur: Float, target: Float, dtSec: Float, tauSec: Float): Float {
        // For example, dt = tau gives a ≈ 0.632. A dt of 0 leaves cur unchanged.
        val a = 1f - exp(-(dtSec.coerceAtLeast(0f)) / tauSec)
        return cur + (target - cur) * a
    }
}
