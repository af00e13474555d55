/*
 * Example: with 8 slots, compared must reach 0.24 and violated must exceed a quarter of it. Zero
 * slots never suppress.
 */
package com.cydelor.lbf

/**
 * Motion guard: when enough cells were compared for the verdict to be
 * meaningful AND motion dominates it, the cache is suppressed.
 */
object CacheMotion {
    fun suppressed(compared: Float, violated: Float, slots: Int): Boolean =
        slots > 0 &&
            compared >= slots * CacheConst.MOTION_MIN_COMPARED &&
            violated > CacheConst.MOTION_SHARE * compared
}
