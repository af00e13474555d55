/*
 * Holds a prepared scene and checks it by sampling alpha at a few points. Frameless assets are
 * checked against the SceneGeometry hole for their finalScale, transparent inside and opaque
 * outside. Frame-backed assets are checked only against the frame's own layout center and border.
 */
package com.cydelor.lbf

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.max

/**
 * A prepared scene: a [bitmap] with its hole, optionally backed by a [frame].
 */
class SceneAsset(
    val revision: Long,
    val bitmap: Bitmap,
    val style: SceneStyle,
    val finalScale: Float,
    val local: Boolean,
    val frame: FrameSet? = null,
) {
    fun release() {
        if (frame == null) bitmap.recycle()   // only frameless assets recycle their bitmap
    }

    /** true iff the asset satisfies [SceneGeometry]. */
    fun validate(): Boolean {
        val frame = frame
        if (frame != null) return validateFrame(frame)

        val w = bitmap.width
        val h = bitmap.height
        val hole = SceneGeometry.hole(w, h, finalScale)
        // Samples sit 2% of the larger side inside or beyond each hole edge, 20 px for a 1000x800
        // bitmap, which keeps them off the edge pixels.
        val inset = max(w, h) * 0.02f

        // Inside the hole: fully transparent.
        val insideOk = listOf(
            hole.centerX() to hole.centerY(),
            (hole.left + inset) to (hole.top + inset),
            (hole.right - inset) to (hole.bottom - inset),
            (hole.left + inset) to (hole.bottom - inset),
            (hole.right - inset) to (hole.top + inset),
        ).all { (x, y) -> alphaAt(bitmap, w, h, x, y) == 0 }

        // Outside the hole: fully opaque. Samples the border and just beyond
        // the hole on each side.
        val outsideOk = listOf(
            // corners and border midpoints
            2f to 2f, (w - 3f) to 2f, 2f to (h - 3f), (w - 3f) to (h - 3f),
            (w / 2f) to 2f, (w / 2f) to (h - 3f),
            // beyond the hole left/right/above/below
            (hole.left - inset) to hole.centerY(),
            (hole.right + inset) to hole.centerY(),
            hole.centerX() to (hole.top - inset),
            hole.centerX() to (hole.bottom + inset),
        ).all { (x, y) -> alphaAt(bitmap, w, h, x, y) == 255 }

        // Both sets must pass, so one sample with the wrong alpha rejects the asset.
        return insideOk && outsideOk
    }

    private fun validateFrame(f: FrameSet): Boolean {
        val b = f.frame
        val w = b.width
        val h = b.height
        val l = f.layout
        // A frame without an alpha channel cannot have an open peephole, so it fails at once.
        if (!b.hasAlpha()) return false
        // The peephole center must be open; the outer border opaque.
        if (alphaAt(b, w, h, l.cx * w, l.cy * h) != 0) return false
        return listOf(
            2f to 2f, (w - 3f) to 2f, 2f to (h - 3f), (w - 3f) to (h - 3f),
            (w / 2f) to 2f, (w / 2f) to (h - 3f), 2f to (h / 2f), (w - 3f) to (h / 2f),
        ).all { (x, y) -> alphaAt(b, w, h, x, y) == 255 }
    }

    private fun alphaAt(b: Bitmap, w: Int, h: Int, x: Float, y: Float): Int {
        // Truncates and clamps to the bitmap, so a point past an edge, such as hole.left minus
        // inset when the hole reaches the border, reads the nearest edge pixel and getPixel does
        // not throw.
        val px = x.toInt().coerceIn(0, w - 1)
        val py = y.toInt().coerceIn(0, h - 1)
        return Color.alpha(b.getPixel(px, py))
    }
}
