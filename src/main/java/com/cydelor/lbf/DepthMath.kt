/*
 * Every function is stateless and depends only on its arguments and the constants here. Animation
 * runs on one timeline t: progress turns a layer's delay and duration into 0..1, easeOutCubic
 * shapes it and value interpolates, while totalMs gives the end of the last of rim, wall, cam and
 * blur. Parallax shifts scale the rim's by the RESP_ ratios; blur, contact shadow and vignette
 * weights are functions of a distance d and its falloff.
 */
package com.cydelor.lbf

/** Pure-JVM depth math: constants and motion curves for the depth effects. */
object DepthMath {
    const val SDF_RANGE = 0.20f
    const val BLUR_START_PX = 34f
    const val PARALLAX_CAP = 0.03f
    const val PARALLAX_TAU = 0.1f

    // ── Depth response coefficients ─────────────────────────────────────────────────
    const val RESP_RIM = 1f
    const val RESP_WALL = 0.6f
    const val RESP_CAM = 0.2f

    // ── Transition ──────────────────────────────────────────────────────────────────
    /** Cubic ease-out of [u], clamped to [0,1]. */
    fun easeOutCubic(u: Float): Float = 1f - (1f - u.coerceIn(0f, 1f)).let { it * it * it }
    /** Layer progress in [0,1] after its delay; a layer without duration is complete. */
    fun progress(l: Layer, t: Float): Float =
        if (l.durMs <= 0f) 1f else ((t - l.delayMs) / l.durMs).coerceIn(0f, 1f)
    /**
     * E.g. start 0, end 1, delay 100, dur 200 at t=200: progress 0.5, eased to 1-0.5³=0.875.
     */
    fun value(l: Layer, t: Float): Float = l.start + (l.end - l.start) * easeOutCubic(progress(l, t))
    /** Max(delay+dur) over all layers, not a fixed constant. */
    fun totalMs(p: DepthParams): Float = listOf(p.rim, p.wall, p.cam, p.blur).maxOf { it.delayMs + it.durMs }

    // ── Camera shell ────────────────────────────────────────────────────────────────
    /**
     * Cover-zoom for a camera shell that travels by [travel] (clamped to 0..0.2) on each side,
     * so the outer margin cannot show void.
     */
    fun cameraCover(travel: Float): Float = 1f / (1f - travel.coerceIn(0f, RESP_CAM) * 2f)

    /** Camera parallax travel = `apW * 0.006`. */
    fun camTravel(apW: Float): Float = 0.006f * apW
    /**
     * Centre of a zoom by [m] anchored at [a]; for [a] in [0,1] the zoomed window stays
     * inside [0,1].
     */
    fun anchorCentre(m: Float, a: Float): Float = (1f - 1f / m) * a + 0.5f / m

    /**
     * UV-space wall shift: [rimShift] minus the rim/wall response difference, that
     * difference clamped to ±[cap].
     */
    fun wallShift(rimShift: Float, cap: Float): Float {
        // rel is 0.4 of rimShift clamped to ±cap: rimShift 0.05 with cap 0.01 gives rel 0.01 and a
        // wall shift of 0.04, not 0.6·0.05=0.03.
        val rel = ((RESP_RIM - RESP_WALL) / RESP_RIM * rimShift).coerceIn(-cap, cap)
        return rimShift - rel
    }

    /** Camera-shell shift = rim displacement scaled by the camera response, soft-clamped to [travel]. */
    fun camShift(rimDisp: Float, travel: Float): Float =
        FrameMath.softClamp(rimDisp * (RESP_CAM / RESP_RIM), travel)

    /** Blur sigma in px to a blur level: linear below 6.4 px, 1 + log2 above, capped at 4. */
    fun sigmaToF(sigmaPx: Float): Float {
        // Both branches give 1 at 6.4 px, so the curve is continuous; 25.6 px gives log2 4+1=3,
        // and the cap 4 is reached at 51.2 px.
        val f = sigmaPx / 6.4f
        return if (sigmaPx < 6.4f) f else minOf(4f, kotlin.math.ln(f) / kotlin.math.ln(2f) + 1f)
    }

    // ── Effects ─────────────────────────────────────────────────────────────────────
    private fun smoothstep(a: Float, b: Float, x: Float): Float {
        // Hermite 3t²-2t³ with zero slope at both ends; in edgeWeight and vignette, d=fall/2 gives
        // 0.5.
        val t = ((x - a) / (b - a)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }
    /** 1 - smoothstep(0, fall, d). */
    fun edgeWeight(d: Float, fall: Float): Float = 1f - smoothstep(0f, fall, d)
    /** `strength * exp(-max(d, 0) / fall)`. */
    fun contactShadow(d: Float, strength: Float, fall: Float): Float =
        strength * kotlin.math.exp(-maxOf(d, 0f) / fall)
    /** `strength * (1 - smoothstep(0, fall, d))`. */
    fun vignette(d: Float, strength: Float, fall: Float): Float =
        strength * (1f - smoothstep(0f, fall, d))
    /**
     * Transmission = clamp((1 - contact*reveal) * (1 - vignette*reveal), 0, 1).
     */
    fun transmission(d: Float, p: DepthParams, reveal: Float = 1f): Float =
        ((1f - contactShadow(d, p.contact, p.contactFall) * reveal) *
            (1f - vignette(d, p.vignette, p.vignetteFall) * reveal)).coerceIn(0f, 1f)
    /** reveal = 0.8 + 0.2*ease: 0.8 at the start, 1 once the wall has arrived. */
    fun revealMul(wallProgress: Float): Float = 0.8f + 0.2f * easeOutCubic(wallProgress)
    /**
     * Edge blur σ in px: half of the edge blur, scaled by [pxScale] and the edge weight.
     */
    fun edgeSigmaPx(d: Float, p: DepthParams, pxScale: Float): Float =
        p.edgeBlurPx * 0.5f * pxScale * edgeWeight(d, p.edgeFall)
    /** Rim blend factor, clamped to [0,1]. */
    fun rimBlend(px: Float, fvx: Float): Float = (px * fvx / 11.52f).coerceIn(0f, 1f)
}
