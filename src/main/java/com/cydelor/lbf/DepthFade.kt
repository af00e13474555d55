/*
 * Turns time since depth went live into a linear fade weight: 150 ms after going live gives 0.5,
 * and 300 ms or later gives 1.
 */
package com.cydelor.lbf

/**
 * Depth-alive crossfade: the shader `mix` ramps from 0 to 1 over [FADE_MS] once the depth
 * texture is live.
 */
object DepthFade {
    const val FADE_MS = 300f

    /**
     * [nowMs] in the frame clock; [liveSinceMs] is when the depth texture went live (-1 =
     * never, giving 0). The result is clamped to [0,1].
     */
    fun mix(nowMs: Long, liveSinceMs: Long): Float =
        if (liveSinceMs < 0) 0f else ((nowMs - liveSinceMs) / FADE_MS).coerceIn(0f, 1f)
}
