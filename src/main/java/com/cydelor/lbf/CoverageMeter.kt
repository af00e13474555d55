/*
 * Scores a downscaled RGBA frame whose alpha byte carries depth, with nonzero alpha meaning valid.
 * measure runs in order: build the mask, fill small gaps against a snapshot of it, count valid
 * aperture pixels for fraction, then flood-fill open voids in the aperture's central window and
 * keep the largest in centralHoleCells. The preallocated arrays are reused each call, so the
 * results describe only the latest measure.
 */
package com.cydelor.lbf

/**
 * Zero-allocation coverage meter.
 *
 * Operates on a downscaled camera frame with depth in the alpha channel.
 * Two measurements:
 *
 *  1. Aperture span fraction — what fraction of the aperture rect is covered by
 *     pixels with depth > 0, read from the mask after the mask-fill below.
 *
 *  2. Central hole check — after a lightweight mask-fill of invalid pixels that have at
 *     least 5 of 8 valid neighbours, find the largest hole region inside the 50% center
 *     window of the aperture. If it's larger than 1 % of the center window area (at least
 *     one cell), centralOk returns false.
 *
 * Invariants: valid/seen/stack are pre-allocated; no heap alloc on the hot path.
 */
class CoverageMeter(maxCells: Int) {
    private val valid = BooleanArray(maxCells)
    /**
     * First a frozen copy of the raw mask for the neighbour fill, then, once cleared, the flood
     * fill's visited set.
     */
    private val seen  = BooleanArray(maxCells)
    /**
     * Pixels are marked seen when pushed, so each enters at most once and w*h slots always
     * suffice.
     */
    private val stack = IntArray(maxCells)

    var fraction = 0f
        private set

    var centralHoleCells = 0
        private set

    var centralCells = 0
        private set

    /** True if no significant hole was found in the central 50% of the aperture. */
    val centralOk get() = centralHoleCells <= maxOf(1, (centralCells * 0.01f).toInt())

    /**
     * Measure aperture coverage + central hole from [rgba] (w×h, depth in alpha).
     * Returns [fraction] (0..1).
     */
    fun measure(rgba: ByteArray, w: Int, h: Int, ap: Aperture): Float {
        require(w * h <= valid.size)
        val n = w * h

        // Phase 1 — build valid mask (full-frame)
        for (i in 0 until n) valid[i] = (rgba[i * 4 + 3].toInt() and 0xFF) > 0

        // At-least-5-of-8-neighbour mask-fill: 1 pass over the full frame,
        // so the local neighbourhood is always available; results are read
        // only inside the aperture window below.
        System.arraycopy(valid, 0, seen, 0, n) // reuse seen as scratch copy
        // Neighbours come from the snapshot in seen, so pixels filled in this pass never count
        // toward others and scan order does not matter; out-of-frame neighbours count as invalid,
        // so a corner pixel is never filled.
        for (y in 0 until h) for (x in 0 until w) {
            val idx = y * w + x
            if (seen[idx]) continue
            var c = 0
            for (dy in -1..1) for (dx in -1..1) {
                if (dx == 0 && dy == 0) continue
                val xx = x + dx; val yy = y + dy
                if (xx >= 0 && xx < w && yy >= 0 && yy < h && seen[yy * w + xx]) c++
            }
            if (c >= 5) valid[idx] = true
        }

        // Pixel extents of the aperture (half-open range, clamped to frame)
        val x0 = (ap.x0 * w).toInt().coerceIn(0, w - 1)
        // E.g. w=160, ap.x0=0.1, ap.x1=0.9 gives x0=16 and x1=ceil(144)=144; the lower bound x0+1
        // keeps the window at least one pixel wide.
        val x1 = (kotlin.math.ceil((ap.x1 * w).toDouble()).toInt()).coerceIn(x0 + 1, w)
        val y0 = (ap.y0 * h).toInt().coerceIn(0, h - 1)
        val y1 = (kotlin.math.ceil((ap.y1 * h).toDouble()).toInt()).coerceIn(y0 + 1, h)

        // Phase 2 — coverage fraction (aperture window only)
        var cov = 0; var tot = 0
        for (y in y0 until y1) for (x in x0 until x1) {
            tot++; if (valid[y * w + x]) cov++
        }
        fraction = if (tot == 0) 0f else cov.toFloat() / tot

        // Phase 3 — central 50% of the aperture (windowed flood fill)
        // The central rect is [cx0 until cx1) x [cy0 until cy1)
        val cw = x1 - x0; val ch = y1 - y0
        // A quarter of the span is dropped from each side: the 128-pixel span above gives cx0=48
        // and cx1=112.
        val cx0 = x0 + cw / 4
        val cx1 = maxOf(cx0 + 1, x1 - cw / 4)
        val cy0 = y0 + ch / 4
        val cy1 = maxOf(cy0 + 1, y1 - ch / 4)

        seen.fill(false, 0, n)
        var maxHole = 0
        // A 64×48 window gives 3072 cells, so centralOk accepts a largest hole of up to 30 cells
        // (1 % floored, never under 1).
        centralCells = (cx1 - cx0) * (cy1 - cy0)

        for (y in cy0 until cy1) for (x in cx0 until cx1) {
            val s = y * w + x
            if (seen[s] || !isOpenPixel(w, h, x, y)) continue
            var sp = 0; var size = 0
            stack[sp++] = s; seen[s] = true
            while (sp > 0) {
                val c = stack[--sp]; size++
                val px = c % w; val py = c / w
                // Clamp the fill to the central window — stays within aperture by definition
                if (px > cx0   && !seen[c-1] && isOpenPixel(w, h, px-1, py)) { seen[c-1]=true; stack[sp++]=c-1 }
                if (px < cx1-1 && !seen[c+1] && isOpenPixel(w, h, px+1, py)) { seen[c+1]=true; stack[sp++]=c+1 }
                if (py > cy0   && !seen[c-w] && isOpenPixel(w, h, px, py-1)) { seen[c-w]=true; stack[sp++]=c-w }
                if (py < cy1-1 && !seen[c+w] && isOpenPixel(w, h, px, py+1)) { seen[c+w]=true; stack[sp++]=c+w }
            }
            if (size > maxHole) maxHole = size
        }
        centralHoleCells = maxHole
        return fraction
    }

    /**
     * The edge test keeps the neighbour reads in bounds; since an invalid pixel touching a valid
     * one is not open, one-pixel-wide gaps never count as holes.
     */
    private fun isOpenPixel(w: Int, h: Int, x: Int, y: Int): Boolean {
        // "Open" means an invalid (void) pixel whose four direct neighbours are all invalid too.
        // Exclude border pixels from counting as holes (they're edges, not interior voids).
        if (x <= 0 || y <= 0 || x >= w - 1 || y >= h - 1) return false
        if (valid[y * w + x]) return false
        return !valid[y * w + x - 1] && !valid[y * w + x + 1] &&
               !valid[(y-1) * w + x]  && !valid[(y+1) * w + x]
    }
}
