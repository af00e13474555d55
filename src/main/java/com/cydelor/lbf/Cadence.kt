/*
 * Decides for each callback whether a frame should be composed, given a target unique rate below
 * 30 fps. tick stamps lastTickNs for isDuplicate and anchors the slot grid on its first call after
 * construction or after a rate change. After that it returns true only when the timestamp falls
 * into a new slot. ticks, refreshes and misses are public counters, and resetWindow clears the
 * first two.
 */
package com.cydelor.lbf

// Composition tick against the unique source FPS, independent of the display
// rate above it. Slot accounting is absolute (origin-anchored), so a late tick
// counts the slots it missed instead of drifting the average rate.
// Callers pass frame timestamps.
class Cadence {
    private var lastTickNs = 0L

    /**
     * A lastTickNs of 0 means tick has not run yet, so nothing counts as a duplicate.
     */
    fun isDuplicate(nowNs: Long): Boolean = lastTickNs != 0L && nowNs - lastTickNs < DUP_NS

    var uniqueFps: Float = 15.0f
        set(v) {
            if (v != field) {
                field = v
                origin = -1L // re-anchor so the slot grid restarts at the new rate
            }
        }

    var ticks = 0
        private set
    var refreshes = 0
        private set
    var misses = 0L
        private set

    private var origin = -1L
    private var lastSlot = -1L

    /** True when no cadence applies and every tick refreshes. */
    val natural: Boolean get() = uniqueFps <= 0f || uniqueFps >= 30f

    /** True when this callback carries content to compose. Ticks are counted regardless. */
    fun tick(nowNs: Long): Boolean {
        lastTickNs = nowNs
        ticks++
        if (natural) {
            refreshes++
            return true
        }
        if (origin < 0L) {
            origin = nowNs
            lastSlot = 0L
            refreshes++
            return true
        }
        // +half a 30 fps tick: looseness so callback jitter near slot
        // boundaries doesn't flip the slot assignment.
        val slot = ((nowNs - origin + HALF_TICK_NS).toDouble() * uniqueFps / 1e9).toLong()
        if (slot == lastSlot) return false
        // Example: a jump from slot 1 to slot 4 adds 2 misses, one each for slots 2 and 3.
        if (slot > lastSlot + 1) misses += (slot - lastSlot - 1)
        lastSlot = slot
        refreshes++
        return true
    }

    /** Zeroes the window counters; misses keep running. */
    fun resetWindow() { ticks = 0; refreshes = 0 }

    companion object {
        val PRESETS: LinkedHashMap<String, Float> = linkedMapOf(
            "Natural" to 0f,
            "Light 20" to 20f,
            "LB 15" to 15f,
            "Clay 12" to 12f,
            "Extreme 10" to 10f,
            "Exp 8" to 8f,
            "Extreme 8 Live" to 8f,
        )
        const val LIVE = "Extreme 8 Live"
        const val HALF_TICK_NS = 1_000_000_000L / (2 * 30) // half of one 30 fps tick: slot-assignment rounding looseness
        // Callbacks closer than this to the previous tick count as duplicates.
        const val DUP_NS = 4_000_000L
    }
}
