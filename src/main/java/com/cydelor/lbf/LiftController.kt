/*
 * Each frame, picks the largest fraction of the requested lift that the probe reports as covered,
 * then eases the applied value toward it. update keeps the previous timestamp, so the first call
 * after construction or reset applies no easing; panic, unlike reset, keeps desired and that
 * timestamp.
 */
package com.cydelor.lbf

import kotlin.math.exp

/**
 * Coverage-guaranteed lift controller. Pure state machine with an injectable
 * clock: the frame loop asks it how much lift the [CoverageProbe] can actually
 * cover, rather than applying the policy value directly.
 *
 * A non-safe frame ([update] with `safe == false`) zeroes all state; [panic]
 * drops the target and applied lift immediately.
 */
class LiftController(
    /** Time constant of the exponential approach to the target, in ms. */
    var smoothMs: Float = 200f,
    /** Coverage required to enter a lift magnitude. */
    val enter: Float = 0.98f,
    /** Coverage required to keep a magnitude at or below the current target. */
    val stay: Float = 0.95f,
) {
    var desired: Float = 0f; private set
    var target: Float = 0f; private set
    var applied: Float = 0f; private set
    var probes: Int = 0; private set
    private var lastMs = -1L

    fun reset() { desired = 0f; target = 0f; applied = 0f; probes = 0; lastMs = -1L }

    fun panic() { target = 0f; applied = 0f }

    fun update(
        nowMs: Long,
        safe: Boolean,
        policyDeg: Float,
        capDeg: Float,
        probe: CoverageProbe,
    ): Float {
        // Elapsed time is clamped to 0..1000 ms so a backwards clock or a long stall cannot
        // overshoot the easing.
        val dtMs = if (lastMs >= 0) (nowMs - lastMs).coerceIn(0, 1000) else 0L
        lastMs = nowMs
        probes = 0
        if (!safe) {
            desired = 0f; target = 0f; applied = 0f
            return 0f
        }
        desired = maxOf(0f, minOf(policyDeg, capDeg))
        val prevTarget = target
        // Try the full magnitude, then the smaller fractions in MULT; the first
        // one the probe covers (and whose centre is fine) becomes the target.
        var t = 0f
        if (desired >= MIN_LIFT) {
            for (m in MULT) {
                val c = desired * m
                // Candidates only shrink, so once one falls under MIN_LIFT the rest would too;
                // e.g. desired 0.1 tries 0.1 and 0.06, then stops at 0.03.
                if (c < MIN_LIFT) break
                val cov = probe.coverage(c)
                probes++
                // Hysteresis: keeping a magnitude needs less coverage than entering one.
                val need = if (c <= prevTarget + 0.001f) stay else enter
                if (cov >= need && probe.centralOk()) {
                    t = c; break
                }
            }
        }
        target = t
        // ease is the fraction of the gap closed this frame; e.g. dt 200 ms with smoothMs 200
        // gives 1 − e⁻¹ ≈ 0.63.
        val ease = 1f - exp((-dtMs / smoothMs).toDouble()).toFloat()
        // Rises are eased, but when coverage caps the target below desired, applied falls to it
        // immediately.
        applied = if (desired >= MIN_LIFT && t < desired - 1e-4f && applied > t) {
            // Coverage-limited: drop to the covered magnitude at once.
            t
        } else {
            applied + (t - applied) * ease
        }
        if (applied < MIN_LIFT && t < MIN_LIFT) applied = 0f
        return applied
    }

    companion object {
        const val MIN_LIFT = 0.05f
        val MULT = floatArrayOf(1.0f, 0.6f, 0.3f)
    }
}
