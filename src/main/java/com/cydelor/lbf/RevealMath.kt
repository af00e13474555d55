/*
 * Maps a snapshot's state and the current time to optics, a scale and a defocus. Reveal and
 * reacquire progress is elapsed time over duration, clamped to 0..1.
 */
package com.cydelor.lbf

import kotlin.math.exp
import kotlin.math.ln

internal object RevealMath {

    fun smoothstep(a: Float, b: Float, x: Float): Float {
        val t = ((x - a) / (b - a)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    fun scale(u: Float, sEnd: Float, sStart: Float = 1f): Float {
        val e = smoothstep(0f, 1f, u)
        // Interpolates in log space, so the scale changes by a constant ratio per eased step; with
        // sEnd 0.25 and e at 0.5 it gives 0.5. Scales must be positive.
        return exp(ln(sStart) + (ln(sEnd) - ln(sStart)) * e)
    }

    /**
     * Defocus stays 1 until u reaches 0.10 and falls to 0 at 0.85.
     */
    fun defocus(u: Float): Float = 1f - smoothstep(0.10f, 0.85f, u)

    fun sample(snap: Snap, now: Long): Optics {
        val t = snap.t
        return when (snap.state) {
            VState.REVEALING -> {
                val u = ((now - t.revealStartMs).toFloat() / t.revealMs).coerceIn(0f, 1f)
                Optics(scale(u, t.finalScale), defocus(u))
            }
            VState.FOCUSED -> Optics(t.finalScale, 0f)
            VState.REACQUIRING -> {
                val v = ((now - t.reacqStartMs).toFloat() / t.reacqMs).coerceIn(0f, 1f)
                Optics(
                    t.reacqFromScale + (1f - t.reacqFromScale) * smoothstep(0f, 1f, v),
                    t.reacqFromDefocus + (1f - t.reacqFromDefocus) * v,
                )
            }
            else -> Optics(1f, 1f)
        }
    }
}
