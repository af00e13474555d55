/*
 * Moves a level index along a ladder of render settings, using measured GPU frame times and a
 * thermal flag. record fills a fixed ring of samples. tick sorts a copy of it to get p95, then
 * moves level one rung cheaper or richer. Every change clears the window and stamps lastChangeMs.
 * quality, cacheOn, grid and meshOn are all derived from level, cacheTier and grids, and setCache
 * remaps level when the top rung is added or removed.
 */
package com.cydelor.lbf

import java.util.Arrays

/**
 * Adaptive quality ladder, driven by MEASURED GPU render time against a
 * per-frame budget (pure Kotlin, no Android classes).
 *
 * Level 0 is the richest; each higher level is cheaper, up to [q1] (Q1, no mesh).
 * Push each frame's GPU ms with [record] and call [tick] once per frame with a
 * thermal flag. When the rolling p95 exceeds the budget the ladder steps one level
 * cheaper (clearing the sample window so it can't cascade); once [cooldownMs] has
 * passed and p95 is comfortably under budget it steps back one level.
 *
 * Levels, richest first:
 *   0 (cache tier only)  cache on
 *   next grids.size      mesh with grids[0], grids[1], ...
 *   q1                   Q1, mesh off
 * Applying a new level clears the sample window and restarts the cooldown.
 */
class QualityLadder(
    var budgetMs: Float = 8.0f,
    val cooldownMs: Long = 4000L,
    val grids: IntArray = intArrayOf(128, 96, 64),
) {
    /** Mesh levels run 0..q1; level q1 is the Q1 level without a mesh. */
    private val q1: Int get() = grids.size + if (cacheTier) 1 else 0

    /** Rolling window of recent GPU frame ms. */
    private val ring = FloatArray(WINDOW)
    private var head = 0
    private var count = 0
    private val scratch = FloatArray(WINDOW)
    var level = 0
        private set
    /**
     * Starts far in the past so the first upgrade isn't held back by the cooldown, while nowMs
     * minus it still can't overflow a Long.
     */
    private var lastChangeMs = Long.MIN_VALUE / 4
    var p95 = 0f
        private set
    /** True when the ladder carries the extra top rung with the cache on. */
    var cacheTier = false
        private set

    /** Quality tier for the current level. */
    val quality: Quality get() = when {
        level >= q1 -> Quality.Q1
        cacheTier && level == 0 -> Quality.Q3
        else -> Quality.Q2
    }
    /** True only on the top rung of a ladder with the cache tier. */
    val cacheOn: Boolean get() = cacheTier && level == 0
    /**
     * With the cache rung on, level 0 maps to index -1, which is coerced to 0. With grids 128, 96,
     * 64 and the cache on, levels 0 and 1 both give 128.
     */
    val grid: Int get() = grids[(level - if (cacheTier) 1 else 0).coerceIn(0, grids.size - 1)]
    val meshOn: Boolean get() = level < q1

    /** Adds or removes the cache rung. A ladder at Q1 stays at Q1; otherwise removing
     *  the rung moves one level down the list and adding it starts at the top. */
    fun setCache(on: Boolean) {
        if (on == cacheTier) return
        val atQ1 = level >= q1
        cacheTier = on
        // Removing the rung keeps the same grid. With the cache on, level 2 uses grids[1]; after
        // removal, level 1 still uses grids[1].
        level = if (atQ1) q1 else if (!on) maxOf(0, level - 1) else 0
        clear() // relative to the new baseline — fresh samples
    }

    /** Push one frame's MEASURED GPU ms into the rolling window. */
    fun record(gpuMs: Float) {
        ring[head] = gpuMs
        head = (head + 1) % WINDOW
        if (count < WINDOW) count++
    }

    private fun clear() {
        count = 0
        // Resetting head to 0 keeps the samples in ring[0 until count] until the window fills.
        // computeP95 relies on this when it copies from index 0.
        head = 0
        p95 = 0f
    }

    private fun computeP95() {
        System.arraycopy(ring, 0, scratch, 0, count)
        Arrays.sort(scratch, 0, count)
        // Sorting a copy keeps the ring's order. For 32 samples the index is 30 (32 × 0.95 =
        // 30.4); for 12 it is 11, which is the largest sample.
        p95 = scratch[minOf(count - 1, (count * 0.95f).toInt())]
    }

    /**
     * Apply the policy once per frame; recomputes the rolling p95 once at least
     * [MIN_SAMPLES] samples have accrued. Returns true when the level changed.
     */
    fun tick(nowMs: Long, thermalHigh: Boolean): Boolean {
        var changed = false
        if (thermalHigh) {
            // Hot: drop to the cheapest level now and wipe the stale window so on
            // cooling it samples fresh.
            if (level != q1) { level = q1; changed = true }
            lastChangeMs = nowMs
            clear()
            return changed
        }

        if (count >= MIN_SAMPLES) {
            computeP95()
            if (p95 > budgetMs && level < q1) {
                // Downgrade-first: missing budget steps quality down NOW.
                level++
                lastChangeMs = nowMs
                clear()
                return true
            }
        }
        // UP only after the cooldown has elapsed since any change, and below
        // Q1 only once a fresh comfortably-under-budget window has accrued.
        if (level > 0 && nowMs - lastChangeMs >= cooldownMs) {
            // With the default 8 ms budget, p95 must be 4.8 ms or less to step up. From Q1 the
            // step up needs no samples at all, only the cooldown.
            val upHeadroom = count >= MIN_SAMPLES && p95 <= budgetMs * UP_ENTER_FRACTION
            if (level >= q1 || upHeadroom) {
                level--
                lastChangeMs = nowMs
                clear()
                return true
            }
        }
        return false
    }

    companion object {
        const val WINDOW = 32
        const val MIN_SAMPLES = 12
        /** p95 must be under this fraction of budget to go UP. */
        private const val UP_ENTER_FRACTION = 0.6f
    }
}
