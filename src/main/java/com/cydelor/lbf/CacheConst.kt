/*
 * Groups shared cache limits. KEY_LONGEST, SLOTS and HARD_CAP_BYTES drive CacheBudget's slot
 * sizing, while MOTION_MIN_COMPARED and MOTION_SHARE set CacheMotion's suppression thresholds.
 */
package com.cydelor.lbf

/** Cache tuning constants. */
object CacheConst {
    const val STEP_8 = 85                 // ⌊256/3⌋
    const val STAT_CELLS = 8
    const val SLOTS = 8
    const val KEY_LONGEST = 256           // cache-space key size
    const val CACHE_TRANSLATION_CAP = 0.25f
    const val ROT_DEG = 3f
    const val MOVE_M = 0.05f
    const val RADIUS_M = 2.5f
    const val COVERAGE_GAIN = 0.10f
    const val MIN_INTERVAL_MS = 400L
    const val MIN_ALIVE = 0.05f
    /**
     * CacheBudget counts the fixed cost and all per-slot costs together against this one cap.
     */
    const val HARD_CAP_BYTES = 32L * 1024 * 1024 // 32 MiB
    const val TTL_MS = 3000L
    const val OBS_REQUIRED = 2
    const val OBS_GAP_MS = 100L
    const val MIN_CONFIRMED = 0.01f
    const val MOTION_MIN_COMPARED = 0.03f
    const val MOTION_SHARE = 0.25f
}
