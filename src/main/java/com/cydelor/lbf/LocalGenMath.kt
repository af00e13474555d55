/*
 * Provides the pixel-buffer steps around a rectangular hole: compute the hole and its mask, paste
 * a reference into a grey canvas, convert ARGB to and from planar RGB bytes, copy canvas pixels
 * back under the mask, make the hole transparent in a plate, and overlay the plate on a live
 * frame. All buffers are row-major with index y·w+x; only buildCanvas checks a length, so callers
 * must pass matching sizes.
 */
package com.cydelor.lbf

import kotlin.math.roundToInt

/**
 * Pure buffer plumbing: NCHW layout, hole-mask construction, canvas baking,
 * mask-clamped compositing, plate rendering, resize and blur.
 *
 * Convention: in an **ARGB plate** a pixel with alpha 0 shows the live frame,
 * any other pixel shows the plate — `if (plate ushr 24 != 0) plate else live`
 * is the whole compositing rule.
 */
object LocalGenMath {

    /** Opaque mid-grey that fills the canvas outside the pasted reference. */
    const val GREY = 0xFF808080.toInt()

    /** The hole scaled by `finalScale`, centred horizontally at SceneGeometry's centre height, clipped to the frame. */
    fun holePx(w: Int, h: Int, finalScale: Float): PxRect {
        val cy = SceneGeometry.centerY(finalScale)
        val hw = w * finalScale
        val hh = h * finalScale
        // Left and top truncate while right and bottom round up, so partly covered pixels join the
        // hole; e.g. w 100, scale 0.25 gives l = 37 and r = ceil(62.5) = 63.
        val l = (w * SceneGeometry.CX - hw / 2f).toInt()
        val t = (h * cy - hh / 2f).toInt()
        val r = Math.ceil(w * SceneGeometry.CX + hw / 2.0).toInt()
        val b = Math.ceil(h * cy + hh / 2.0).toInt()
        return PxRect(l.coerceIn(0, w), t.coerceIn(0, h), r.coerceIn(0, w), b.coerceIn(0, h))
    }

    /** Frame-sized byte mask: 0xFF inside [hole], 0 elsewhere. */
    fun buildMask(w: Int, h: Int, hole: PxRect): ByteArray {
        val m = ByteArray(w * h)
        for (y in hole.t until hole.b) {
            for (x in hole.l until hole.r) m[y * w + x] = 0xFF.toByte()
        }
        return m
    }

    /**
     * A [w]·[h] canvas: grey everywhere, the [ref] crop ([hole.w]·[hole.h] ARGB)
     * pasted in opaque at its hole position.
     */
    fun buildCanvas(w: Int, h: Int, hole: PxRect, ref: IntArray): IntArray {
        require(ref.size == hole.w * hole.h) { "reference must be hole-sized" }
        val c = IntArray(w * h) { GREY }
        for (y in 0 until hole.h) {
            for (x in 0 until hole.w) {
                // OR-ing in 0xFF alpha makes the pasted crop opaque whatever alpha the reference
                // carries.
                c[(hole.t + y) * w + hole.l + x] = ref[y * hole.w + x] or 0xFF000000.toInt()
            }
        }
        return c
    }

    /** NCHW bytes: R-plane then G-plane then B-plane. */
    fun toNchw(argb: IntArray, w: Int, h: Int): ByteArray {
        val n = w * h
        val o = ByteArray(n * 3)
        for (i in 0 until n) {
            val p = argb[i]
            // toByte keeps the low 8 bits, so each shift isolates one channel and alpha is
            // dropped.
            o[i] = (p shr 16).toByte()
            o[n + i] = (p shr 8).toByte()
            o[2 * n + i] = p.toByte()
        }
        return o
    }

    /** NCHW → opaque ARGB (alpha 0xFF). */
    fun fromNchw(rgb: ByteArray, w: Int, h: Int): IntArray {
        val n = w * h
        return IntArray(n) { i ->
            (0xFF shl 24) or
                    ((rgb[i].toInt() and 0xFF) shl 16) or
                    ((rgb[n + i].toInt() and 0xFF) shl 8) or
                    (rgb[2 * n + i].toInt() and 0xFF)
        }
    }

    /** Mask-clamped composite: canvas pixels under the 0xFF mask are copied back bit-exact. */
    fun restoreKnown(out: IntArray, canvas: IntArray, mask: ByteArray) {
        // Only mask bytes equal to 0xFF trigger the copy; mask and canvas must be at least as long
        // as out.
        for (i in out.indices) if (mask[i] == 0xFF.toByte()) out[i] = canvas[i]
    }

    /** Plate with the hole transparent and every other pixel opaque. */
    fun punchHole(plate: IntArray, w: Int, hole: PxRect) {
        for (i in plate.indices) {
            val x = i % w
            val y = i / w
            // Forcing alpha on every other pixel means that, under the overlay rule, only the hole
            // shows the live frame.
            plate[i] = if (hole.contains(x, y)) 0 else plate[i] or 0xFF000000.toInt()
        }
    }

    /** Per-draw overlay for the live frame: `if (plate ushr 24 != 0) plate else live`. */
    fun overLive(plate: IntArray, live: IntArray): IntArray =
        IntArray(plate.size) { i -> if (plate[i] ushr 24 == 0) live[i] else plate[i] }

    /** Bilinear resize of a [sw]×[sh] ARGB buffer to [dw]×[dh]; the output is opaque. */
    fun resize(src: IntArray, sw: Int, sh: Int, dw: Int, dh: Int): IntArray {
        // Equal sizes return a copy, so the caller may modify the result without touching src.
        if (sw == dw && sh == dh) return src.copyOf()
        val o = IntArray(dw * dh)
        for (y in 0 until dh) {
            // Pixel centres are mapped, then clamped to the edge; e.g. sh 4 to dh 2 sends y 0 to
            // 0.5, halfway between rows 0 and 1.
            val fy = ((y + 0.5f) * sh / dh - 0.5f).coerceIn(0f, sh - 1f)
            val y0 = fy.toInt()
            val y1 = minOf(y0 + 1, sh - 1)
            val ty = fy - y0
            for (x in 0 until dw) {
                val fx = ((x + 0.5f) * sw / dw - 0.5f).coerceIn(0f, sw - 1f)
                val x0 = fx.toInt()
                val x1 = minOf(x0 + 1, sw - 1)
                val tx = fx - x0
                var out = 0xFF000000.toInt()
                for (shift in intArrayOf(16, 8, 0)) {
                    fun v(xx: Int, yy: Int) = (src[yy * sw + xx] shr shift) and 0xFF
                    val a = v(x0, y0) * (1 - tx) + v(x1, y0) * tx
                    val b = v(x0, y1) * (1 - tx) + v(x1, y1) * tx
                    // Each channel is interpolated and rounded separately; alpha is never read, so
                    // the scaled output is opaque.
                    val c = (a * (1 - ty) + b * ty).roundToInt().coerceIn(0, 255)
                    out = out or (c shl shift)
                }
                o[y * dw + x] = out
            }
        }
        return o
    }

    /** Separable box blur, applied twice (≈ Gaussian). */
    fun blur(src: IntArray, w: Int, h: Int, radius: Int): IntArray {
        if (radius <= 0) return src.copyOf()
        var a = src
        // Each round is a horizontal then a vertical box pass; two rounds give a triangle-weighted
        // kernel, smoother than one.
        repeat(2) {
            a = boxPass(boxPass(a, w, h, radius, horiz = true), w, h, radius, horiz = false)
        }
        return a
    }

    private fun boxPass(src: IntArray, w: Int, h: Int, r: Int, horiz: Boolean): IntArray {
        val o = IntArray(src.size)
        val len = if (horiz) w else h
        val lines = if (horiz) h else w
        for (ln in 0 until lines) {
            for (i in 0 until len) {
                var sr = 0
                var sg = 0
                var sb = 0
                var n = 0
                // The window is cut at the edges rather than padded, so edge pixels average fewer
                // samples; e.g. r 2 at i 0 uses 3.
                for (k in maxOf(0, i - r)..minOf(len - 1, i + r)) {
                    val p = if (horiz) src[ln * w + k] else src[k * w + ln]
                    sr += (p shr 16) and 0xFF
                    sg += (p shr 8) and 0xFF
                    sb += p and 0xFF
                    n++
                }
                // n is at least 1 because the window always includes i; integer division truncates
                // each average.
                val px = (0xFF shl 24) or ((sr / n) shl 16) or ((sg / n) shl 8) or (sb / n)
                if (horiz) o[ln * w + i] = px else o[i * w + ln] = px
            }
        }
        return o
    }
}
