/*
 * Picks a quality tier each frame from a flag, tracking state, live depth and a thermal level. It
 * drops at once and climbs only after a hold. update asks wanted for a target and compares its
 * ordinal with tier. upSince times how long a higher target has lasted. reset returns both to
 * their starting values.
 */
package com.cydelor.lbf

/**
 * Pure (Android-free) auto-quality policy. DROP IMMEDIATELY on any degradation
 * (fewer tiers are always safer); only step UP after the higher tier has stayed
 * acceptable for a hold period, so quality climbs back when things are calm.
 */
class QualityController(private val upHoldMs: Long = UP_HOLD_MS) {

    var tier: Quality = Quality.Q0
        private set

    /**
     * Start time of the current upgrade wait, or -1 when none is running. Every drop, hold or
     * finished step clears it.
     */
    private var upSince: Long = -1L

    /** The tier we'd like to be at right now, before hysteresis smoothing. */
    fun wanted(flagOn: Boolean, tracking: Boolean, depthLive: Boolean, thermal: Int): Quality {
        if (flagOn && tracking && depthLive && thermal < THERMAL_SEVERE) {
            return Quality.Q1
        }
        return Quality.Q0
    }

    /**
     * Advance the policy one frame. [nowMs] is a monotonic clock. Returns the
     * (possibly unchanged) current tier.
     */
    fun update(
        nowMs: Long,
        flagOn: Boolean,
        tracking: Boolean,
        depthLive: Boolean,
        thermal: Int,
    ): Quality {
        val w = wanted(flagOn, tracking, depthLive, thermal)
        if (w.ordinal <= tier.ordinal) {
            // Degrading (or holding): drop immediately, never smooth a downgrade.
            tier = w
            upSince = -1L
            return tier
        }
        // Wanting to go UP only ever by stepping one rung at a time, and only
        // after the next rung has been acceptable for the hold period.
        if (upSince < 0L) {
            upSince = nowMs
        }
        // With the default 3000 ms hold, suppose the target first rises at 1000: upSince becomes
        // 1000 and the tier steps at the first call with nowMs of 4000 or more. Any single frame
        // that wants the same or a lower tier restarts the wait.
        if (nowMs - upSince >= upHoldMs) {
            tier = Quality.values()[tier.ordinal + 1] // one step up
            upSince = -1L
        }
        return tier
    }

    fun reset() {
        tier = Quality.Q0
        upSince = -1L
    }

    companion object {
        /** PowerManager.THERMAL_STATUS_SEVERE (>= this -> act). */
        const val THERMAL_SEVERE = 3
        const val UP_HOLD_MS = 3000L
    }
}
