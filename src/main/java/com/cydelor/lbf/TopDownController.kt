/*
 * Turns a stream of timestamped pose samples into a Top-Down view state. Each `update()` refreshes
 * three signals: a speed estimate, a stillness window whose summed quaternions give a mean
 * orientation, and a hysteretic eligibility latch. `recompute()` then derives the state from those
 * signals and the request flags. `tap()` and `cancel()` change the request and advance
 * `generation`, and `commit` copies the window mean into the anchor, which `update()` then watches
 * for drift. Every public entry point locks the instance, and samples must arrive with
 * non-decreasing nanosecond timestamps.
 */
package com.cydelor.lbf

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Deterministic Top-Down viewpoint lifecycle: SCANNING → STABILIZING → READY →
 * commit → ACTIVE → REACQUIRING.
 *
 * - [viewReady] = continuous stable **and** view-dependent eligibility.
 *   Eligibility ENTER = tracking ∧ valid depth ∧ dFraction ≥ 0.7 ∧
 *   reproj ≥ 0.6; STAY = ∧ dFraction ≥ 0.6 ∧ reproj ≥ 0.5. Both share the
 *   staleness (≤ 250 ms) and tracking terms. While the session is eligible
 *   the STAY thresholds apply; otherwise ENTER. Ineligible moments do not
 *   reset the stability window.
 * - Tap while READY: [generation] advances and the anchor is committed from
 *   the mean of the current stillness window.
 * - Tap while already requested: cancel — the request is cleared and
 *   [generation] advances.
 * - [requested] stays set across REACQUIRING; the anchor is committed again
 *   at the next Ready.
 * - Forced yields (fast motion ≥ [moveDegPerSec] measured over
 *   [moveSustainMs], center drift ≥ [shiftDeg]/[shiftMeters], ineligible
 *   ≥ [ineligibleGraceMs]) advance [generation].
 * - Engine off/on clears state.
 * - Support loss: clear intent, go UNSUPPORTED.
 */
class TopDownController(
    val stableMs: Long = 1500L,
    private val calmDegPerSec: Float = 2f,
    private val moveDegPerSec: Float = 5f,
    private val moveSustainMs: Long = 100,
    private val shiftDeg: Float = 2f,
    private val windowDeg: Float = 1.5f,
    private val shiftMeters: Float = 0.03f,
    private val maxDepthAgeMs: Float = 250f,
    private val enterDepth: Float = 0.7f,
    private val stayDepth: Float = 0.6f,
    private val enterReproj: Float = 0.6f,
    private val stayReproj: Float = 0.5f,
    private val ineligibleGraceMs: Long = 250
) {

    // ---- engine status ----
    var state: TdState = TdState.OFF
        @Synchronized get
        private set
    /**
     * Set by an accepted tap. Cleared by a cancel, a second tap, support loss or an engine toggle.
     * A forced yield does not clear it; a yield only invalidates the anchor.
     */
    var requested = false
        @Synchronized get
        private set
    /**
     * Raised only in `update()` from the window length and the latch. `recompute()` can lower it
     * but never raises it.
     */
    var viewReady = false
        @Synchronized get
        private set

    // ---- monotonic journal counters ----
    var generation = 0
        /**
         * Only samples whose own generation equals this value count toward eligibility, so bumping
         * it makes older in-flight samples inert.
         */
        @Synchronized get
        private set
    /**
     * Incremented by every commit, both the tap-time commit and later recommits.
     */
    var anchorSerial = 0
        @Synchronized get
        private set
    /**
     * Counts only recommits made in `update()` after a yield, not the first commit from `tap()`.
     */
    var recenters = 0
        @Synchronized get
        private set

    // ---- committed (pending/center) quaternion ----
    private var centerValid = false
    /**
     * Anchor orientation (x, y, z, w), written only by `commit`.
     */
    private var ax = 0f
    private var ay = 0f
    private var az = 0f
    private var aw = 1f
    /**
     * Anchor position. While NaN, `update()` skips the metre drift check.
     */
    private var apx = Float.NaN
    private var apy = Float.NaN
    private var apz = Float.NaN

    private var supported = true

    var reason = ""
        @Synchronized get
        private set
    private var engineOn = false

    // ---- fast-motion signal: angular speed between reference samples taken
    // at least moveSustainMs apart.
    var speedDps = 0f
        /**
         * Holds its last value between measurements. One fast interval therefore keeps motion
         * "fast" until the next reference sample, at least `moveSustainMs` later.
         */
        @Synchronized get
        private set
    /**
     * Speed reference sample time in ns. A value of -1 makes the next sample the reference, with
     * no speed update.
     */
    private var srT = -1L
    private var srx = 0f
    private var sry = 0f
    private var srz = 0f
    private var srw = 1f

    // ---- stillness window ----
    private var winStart = -1L
    private var wrx = 1f
    private var wry = 0f
    private var wrz = 0f
    private var wrw = 0f
    private var wpx = Float.NaN
    private var wpy = Float.NaN
    private var wpz = Float.NaN
    /**
     * Hemisphere-aligned sums of the window's quaternion components, kept in doubles; `sn` counts
     * the samples added.
     */
    private var sx = 0.0
    private var sy = 0.0
    private var sz = 0.0
    private var sw = 0.0
    private var sn = 0
    private var meanQ = floatArrayOf(0f, 0f, 0f, 1f)
    private var meanSet = false

    // ---- view-dependence eligibility (hysteretic latch) ----
    private var eligible = false
    /**
     * Time in ns of the first current-generation failing sample since the latch last passed, or
     * -1.
     */
    private var ineligibleSince = -1L

    // ---- state gates ----
    private var lastT = -1L
    private var firstReadyFired = false

    /** Fires at the first READY after the engine starts or a tap cancels a
     * request. */
    var onFirstReady: (() -> Unit)? = null

    /** Ready progress in 0..1 while stabilizing or later; 0 otherwise. */
    val progress: Float
        /**
         * Example: `stableMsNow` 750 with `stableMs` 1500 gives 0.5; the value is capped at 1.
         */
        @Synchronized get() = if (state != TdState.UNSUPPORTED && state != TdState.OFF &&
            state != TdState.SCANNING
        ) minOf(1f, stableMsNow.toFloat() / stableMs) else 0f

    /** Milliseconds covered by the current stillness window. */
    val stableMsNow: Long
        /**
         * Both times are in ns, so dividing by 1_000_000 gives ms; 1.5e9 ns elapsed gives 1500.
         */
        @Synchronized get() = if (winStart >= 0L && lastT >= 0L) (lastT - winStart) / 1_000_000L else 0L

    val applyView: Boolean
        @Synchronized get() = state == TdState.ACTIVE

    /** Sets whether Top-Down is supported; [why] is kept as the reason while
     * unsupported. */
    @Synchronized
    fun setSupport(ok: Boolean, why: String = "") {
        supported = ok
        reason = if (ok) "" else why
        if (!ok) {
            // Losing support drops the request and anchor but leaves `generation`, the window and
            // the latch as they are.
            clearIntent()
            state = TdState.UNSUPPORTED
        } else if (state == TdState.UNSUPPORTED) {
            state = if (engineOn) TdState.SCANNING else TdState.OFF
        }
    }

    /** Engine transitions. Off/on always clears state and re-arms the first
     * Ready callback; idempotent for redundant true/false. */
    @Synchronized
    fun setEngine(on: Boolean) {
        if (on == engineOn) return
        engineOn = on
        // Drops the window, the latch, the timestamps and the speed reference so the next sample
        // starts from scratch.
        winStart = -1L
        meanSet = false
        sn = 0
        eligible = false
        viewReady = false
        ineligibleSince = -1L
        lastT = -1L
        srT = -1L
        firstReadyFired = false
        clearIntent()
        // While unsupported, the state stays UNSUPPORTED across engine changes.
        if (supported) state = if (on) TdState.SCANNING else TdState.OFF
    }

    /** The device-owned tap. Returns whether it was accepted. */
    @Synchronized
    fun tap(): Boolean {
        if (!supported || !engineOn) return false
        return when {
            // `requested` is checked before `viewReady`, so a tap during ACTIVE or REACQUIRING
            // always cancels instead of recommitting.
            requested -> {
                // Second tap while requested: cancel.
                clearIntent()
                generation++
                firstReadyFired = false
                // If the view is still ready this yields READY, and because the flag was re-armed
                // `onFirstReady` fires again.
                recompute()
                true
            }
            viewReady -> {
                requested = true
                // `generation` advances before the commit, so samples stamped with the old value
                // stop affecting eligibility. The anchor is taken from the window mean at this
                // moment.
                generation++
                commit(first = true)
                recompute()
                true
            }
            else -> false
        }
    }

    /** Device-owned cancel of a request; only recomputes the state otherwise. */
    @Synchronized
    fun cancel() {
        // Without a request this only re-derives the state; `generation` is untouched.
        if (requested) {
            clearIntent()
            generation++
        }
        recompute()
    }

    @Synchronized
    fun update(s: TdSample) {
        if (!supported || !engineOn) return
        if (lastT >= 0 && s.tNs < lastT) return // reordered: no state change
        lastT = s.tNs
        if (srT < 0L) {
            srT = s.tNs
            srx = s.qx; sry = s.qy; srz = s.qz; srw = s.qw
        } else if (s.tNs - srT >= moveSustainMs * 1_000_000L) {
            // Example: 0.8° between references 120 ms apart gives 6.67 °/s, at or above the
            // default 5, so motion counts as fast.
            val a = Quat.angleDeg(srx, sry, srz, srw, s.qx, s.qy, s.qz, s.qw)
            speedDps = a / ((s.tNs - srT) / 1e9f)
            srT = s.tNs
            srx = s.qx; sry = s.qy; srz = s.qz; srw = s.qw
        }
        val fastSustained = speedDps >= moveDegPerSec
        if (winStart >= 0L) {
            // Deviation is measured from the window's first sample, not its mean. A 1.6° drift
            // from that sample ends the window at the default 1.5°.
            val dev = Quat.angleDeg(wrx, wry, wrz, wrw, s.qx, s.qy, s.qz, s.qw)
            val shift = !wpx.isNaN() && !s.px.isNaN() &&
                dist(wpx, wpy, wpz, s.px, s.py, s.pz) >= shiftMeters
            if (fastSustained || dev > windowDeg || shift || !s.tracking) resetWindow()
        }
        // Opening a window needs speed ≤ `calmDegPerSec`, but only `moveDegPerSec` closes one.
        // Between 2 and 5 °/s an open window survives, yet none opens.
        if (winStart < 0L && s.tracking && speedDps <= calmDegPerSec && !fastSustained) startWindow(s)
        // The starting sample is itself added, so `sn` is at least 1 while a window is open.
        if (winStart >= 0L) addToWindow(s)

        // Only samples of the current generation count toward eligibility.
        val fresh = s.generation == generation
        // Hysteresis example: a `depthFraction` of 0.65 keeps an eligible latch but cannot set
        // one.
        val dOk = s.depthFraction >= (if (eligible) stayDepth else enterDepth)
        val rOk = s.reproj >= (if (eligible) stayReproj else enterReproj)
        // A NaN depth age fails the check, like an age over `maxDepthAgeMs`.
        val e = fresh && s.tracking && !s.depthAgeMs.isNaN() &&
            s.depthAgeMs <= maxDepthAgeMs && dOk && rOk
        if (e) {
            eligible = true
            ineligibleSince = -1L
        } else if (fresh) {
            eligible = false
            if (ineligibleSince < 0L) ineligibleSince = s.tNs
        }

        // A 1600 ms window with a failing latch gives false, but the window keeps growing and
        // readiness returns as soon as eligibility does.
        viewReady = stableMsNow >= stableMs && eligible

        if (requested) {
            if (centerValid) {
                // The angle is taken against the committed mean orientation, not the window
                // reference.
                val drifted = Quat.angleDeg(ax, ay, az, aw, s.qx, s.qy, s.qz, s.qw) >= shiftDeg ||
                    (!apx.isNaN() && !s.px.isNaN() &&
                        dist(apx, apy, apz, s.px, s.py, s.pz) >= shiftMeters)
                // Integer ms division truncates, so 249.9 ms counts as 249 and does not yet reach
                // the default 250 ms grace.
                val ineligTimeout = ineligibleSince >= 0 &&
                    (s.tNs - ineligibleSince) / 1_000_000 >= ineligibleGraceMs
                if (fastSustained || drifted || ineligTimeout) {
                    // `requested` stays set, so the state becomes REACQUIRING and the next ready
                    // sample recommits.
                    centerValid = false
                    generation++
                }
            } else if (viewReady) {
                commit(first = false)
                recenters++
            }
        }
        recompute()
    }

    /**
     * Leaves `generation` alone; the callers that cancel advance it themselves.
     */
    private fun clearIntent() {
        requested = false
        centerValid = false
    }

    private fun startWindow(s: TdSample) {
        winStart = s.tNs
        wrx = s.qx; wry = s.qy; wrz = s.qz; wrw = s.qw
        wpx = s.px; wpy = s.py; wpz = s.pz
        sx = 0.0; sy = 0.0; sz = 0.0; sw = 0.0
        sn = 0
    }

    private fun addToWindow(s: TdSample) {
        // Flip samples into the reference hemisphere so q and -q average
        // together.
        val sg = if (wrx * s.qx + wry * s.qy + wrz * s.qz + wrw * s.qw < 0f)
            -1.0 else 1.0
        // The raw sum is stored; `commit` normalises it, which approximates the mean rotation for
        // spreads as small as the window limit.
        sx += s.qx * sg; sy += s.qy * sg; sz += s.qz * sg; sw += s.qw * sg
        sn++
    }

    /**
     * Sums are left in place here; `startWindow` zeroes them when the next window opens.
     */
    private fun resetWindow() {
        winStart = -1L
        sn = 0
        meanSet = false
    }

    /** Commit the mean quaternion and ORIGIN; `generation` is NOT touched. */
    private fun commit(first: Boolean) {
        if (sn > 0) {
            var n = sqrt(sx * sx + sy * sy + sz * sz + sw * sw)
            // A near-zero sum is left unscaled instead of being divided by zero.
            if (n < 1e-9) n = 1.0
            ax = (sx / n).toFloat()
            ay = (sy / n).toFloat()
            az = (sz / n).toFloat()
            aw = (sw / n).toFloat()
        } else {
            ax = wrx; ay = wry; az = wrz; aw = wrw
        }
        // The anchor position is the window's first sample position, not an average.
        apx = wpx; apy = wpy; apz = wpz
        centerValid = true
        anchorSerial++
    }

    private fun recompute() {
        if (!supported) {
            state = TdState.UNSUPPORTED
            viewReady = false
            return
        }
        if (!engineOn) {
            state = TdState.OFF
            viewReady = false
            return
        }
        // Only lowers `viewReady`, so a tap or cancel can drop a ready view whose window has not
        // yet filled.
        if (stableMsNow < stableMs || !eligible) viewReady = false
        // Request flags outrank readiness. A request with a valid anchor is ACTIVE even if the
        // view is no longer ready.
        state = when {
            requested && centerValid -> TdState.ACTIVE
            requested -> TdState.REACQUIRING
            viewReady -> TdState.READY
            winStart >= 0L -> TdState.STABILIZING
            else -> TdState.SCANNING
        }
        if (state == TdState.READY && !firstReadyFired) {
            firstReadyFired = true
            // Runs while the instance lock is held. JVM monitors are reentrant, so the callback
            // may read this controller's properties on the same thread.
            onFirstReady?.invoke()
        }
    }

    private fun dist(
        ax: Float,
        ay: Float,
        az: Float,
        bx: Float,
        by: Float,
        bz: Float
    ): Float {
        val dx = ax - bx
        val dy = ay - by
        val dz = az - bz
        return sqrt(dx * dx + dy * dy + dz * dz)
    }

    /** Diagnostics-overlay string: state, request, readiness, generation,
     * anchor serial, recenter count, stable window, measured speed,
     * eligibility and the unsupported reason, if any. */
    @Synchronized
    fun debugLine(): String {
        return "state=$state requested=${requested} ready=$viewReady " +
            "gen=$generation anchor=$anchorSerial recenters=$recenters " +
            "stableMs=$stableMsNow " +
            "speed=${String.format("%.1f", speedDps)}dps eligible=$eligible" +
            if (reason.isEmpty()) "" else " reason=$reason"
    }

    companion object {
        /** Pitch, roll and yaw in degrees, in that order, from a quaternion. */
        fun ypr(x: Float, y: Float, z: Float, w: Float): FloatArray {
            val pitchArg = 2.0 * (w * x - y * z)
            // Clamps where `asin` would leave its domain. A 90° turn about x (x = w ≈ 0.7071)
            // gives an argument of 1, so pitch is +90.
            val pitch = if (abs(pitchArg) >= 1.0)
                Math.copySign(90.0, pitchArg) else Math.toDegrees(asin(pitchArg))
            val yaw = Math.toDegrees(atan2(2.0 * (w * y + x * z), 1.0 - 2.0 * (x * x + y * y)))
            val roll = Math.toDegrees(atan2(2.0 * (w * z + x * y), 1.0 - 2.0 * (x * x + z * z)))
            return floatArrayOf(pitch.toFloat(), roll.toFloat(), yaw.toFloat())
        }
    }
}
