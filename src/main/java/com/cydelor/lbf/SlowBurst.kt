/*
 * Models one clip's slow-motion timing as a two-state machine driven by wall-clock seconds. A
 * caller feeds update() once per tick with the current motion flag, then reads sourceTime() or
 * lag() for the same instant. update() decides entering and leaving a burst from two timestamps,
 * movingSince and quietSince, where NaN means "not running". sourceTime() maps wall time to clip
 * time using the burst's anchors, t0 and src0. abort() clears the state without touching the
 * counters.
 */
package com.cydelor.lbf

import kotlin.math.floor

/**
 * Per-clip slow-motion state machine. Pure timing, no Android deps.
 *
 * A burst starts once motion has lasted [startSec] (or straight away on a forced engage).
 * From burst start, source time advances at [rate] on a uniform grid of
 * [SlowMotion.UNIQUE_PER_PLAYBACK_SEC] slots per second; between slots the last slot is held.
 * A burst ends when motion has stopped for [restSec] (counted in [cuts]) or when the source's
 * delay behind real time would reach [cap] (counted in [skips]).
 */
class SlowBurst(
    val rate: Double,
    val cap: Double = 2.0,
    private val startSec: Double = 0.1,
    private val restSec: Double = 0.4,
) {
    enum class State { IDLE, BURST }

    var state = State.IDLE
        private set
    /**
     * Counters only ever increase; nothing here resets them, so they total over the object's
     * lifetime.
     */
    var cuts = 0
        private set
    var skips = 0
        private set

    /**
     * Wall time when the current burst began, which is slot 0 of the grid.
     */
    private var t0 = 0.0
    /**
     * Source time at burst start, equal to t0, so a burst starts with zero lag.
     */
    private var src0 = 0.0
    private var quietSince = Double.NaN
    private var movingSince = Double.NaN

    /** Source-clip time at wall time [now]; during a burst it is snapped to the slot grid. */
    fun sourceTime(now: Double): Double {
        // Outside a burst the source follows real time one-to-one.
        if (state != State.BURST) return now
        val slot = floor((now - t0) * SlowMotion.UNIQUE_PER_PLAYBACK_SEC)
        // Example: rate 0.5, 0.3 s into a burst gives slot floor(2.4) = 2, so the result is src0 +
        // 0.125 and lag is 0.175.
        return src0 + rate * slot / SlowMotion.UNIQUE_PER_PLAYBACK_SEC
    }

    /** Burst delay behind real time. */
    fun lag(now: Double) = now - sourceTime(now)

    /**
     * Advance with [moving] = this tick's motion above threshold. [force] = engage straight
     * into a burst (ignored while already bursting).
     */
    fun update(now: Double, moving: Boolean, force: Boolean = false) {
        if (state == State.IDLE) {
            if (!moving) movingSince = Double.NaN
            else if (movingSince.isNaN()) movingSince = now
            // force is checked first, so it engages even with no motion history; otherwise motion
            // must have lasted continuously, because any still tick resets movingSince to NaN.
            if (force || (!movingSince.isNaN() && now - movingSince >= startSec)) {
                state = State.BURST
                t0 = now; src0 = now
                quietSince = Double.NaN; movingSince = Double.NaN
            }
            return
        }
        // Any moving tick restarts the quiet timer, so restSec must be an unbroken stretch of
        // stillness.
        if (moving) quietSince = Double.NaN
        else if (quietSince.isNaN()) quietSince = now
        when {
            // Rest is checked before the cap, so when both hold on one tick it counts as a cut,
            // not a skip.
            !quietSince.isNaN() && now - quietSince >= restSec -> {
                state = State.IDLE; cuts++
            }
            // Example: rate 0.5, cap 2.0 gives a threshold of 2.0 - 0.0625 = 1.9375; lag grows
            // about 0.5 s per second, so it is reached after roughly 3.9 s.
            lag(now) >= cap - rate / SlowMotion.UNIQUE_PER_PLAYBACK_SEC -> {
                // Leave the burst one slot before the delay would reach the cap.
                state = State.IDLE; skips++
            }
        }
    }

    /** Return to IDLE without counting a cut or skip. */
    fun abort() { state = State.IDLE; movingSince = Double.NaN; quietSince = Double.NaN }
}
