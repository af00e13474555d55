/*
 * Turns per-cell depth codes into one focus estimate by taking the median inverse depth over the
 * selected cells, then smoothing it over time. Callers feed frames in time order through update().
 * reset() forces the next valid median to be taken unsmoothed. NaN means there is no focus, either
 * because nothing valid has arrived yet or because invalid frames lasted longer than the hold
 * time.
 */
package com.cydelor.lbf

import kotlin.math.exp

/**
 * Folds a stream of depth codes into a smoothed inverse focus distance (1/d EMA with time constant
 * `tauMs`). Frames without a valid measurement keep the last value for up to `holdMs`.
 */
class FocusTracker(private val tauMs: Float = 200f, private val holdMs: Long = 1000) {
    var invFocus = Float.NaN
        private set
    private var lastMs = -1L
    /**
     * Time of the last frame with a valid median. It is only compared once invFocus holds a value.
     */
    private var lastGoodMs = 0L

    /** Drops the smoothed value so the next valid measurement is taken as-is. */
    fun reset() { invFocus = Float.NaN; lastMs = -1 }

    /** The depth codes, the per-frame `selected` cell mask, the current time `nowMs` (dt is derived),
     *  and the minimum fraction of selected cells that must decode. Returns the smoothed 1/d
     *  (NaN until seeded). */
    fun update(nowMs: Long, codes: IntArray, selected: BooleanArray, minValidFrac: Float = 0.15f): Float {
        val measured = medianInv(codes, selected, minValidFrac)
        // The first call after construction or reset() gets dt 0. invFocus is NaN then, so the
        // measurement is taken as-is anyway.
        val dt = if (lastMs < 0) 0f else (nowMs - lastMs).toFloat()
        lastMs = nowMs
        if (!measured.isNaN()) {
            invFocus = if (invFocus.isNaN()) measured
                       else invFocus + (measured - invFocus) * (1f - exp(-dt / tauMs))
            lastGoodMs = nowMs
        } else if (!invFocus.isNaN() && nowMs - lastGoodMs > holdMs) {
            invFocus = Float.NaN   // held on invalid too long — lose focus
        }
        return invFocus
    }

    companion object {
        /** Median 1/d over the selected cells; NaN if too few / too sparse. */
        fun medianInv(codes: IntArray, selected: BooleanArray, minValidFrac: Float): Float {
            var totalSel = 0
            val invs = ArrayList<Float>()
            for (i in codes.indices) {
                // selected must be at least as long as codes, because it is indexed by the same i.
                if (!selected[i]) continue
                totalSel++
                val d = DepthCodec.decode(codes[i])
                if (!d.isNaN()) invs.add(1f / d)
            }
            // Needs at least 4 decoded cells and at least the given fraction of the selected ones.
            // For example, 40 selected at 0.15 needs 6.
            if (totalSel == 0 || invs.size < 4 || invs.size < totalSel * minValidFrac) return Float.NaN
            invs.sort()
            // For an even count this takes the upper middle value. For example, with 6 values it
            // takes index 3.
            return invs[invs.size / 2]
        }
    }
}
