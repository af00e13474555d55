/*
 * Holds the calibration values for the camera move and the depth layers. The getters build a new
 * Layer from the current fields on every read. saveTo and loadFrom round-trip the values through a
 * caller-supplied float store under keys prefixed with dp. The three *Fall fields are never
 * written by saveTo, and loadFrom always takes them from the defaults.
 */
package com.cydelor.lbf

/**
 * The 3D camera move and depth layers, parameterized so they can be calibrated
 * and persisted under dp.* keys.
 */
data class DepthParams(
    // CAMERA MOVE
    val rimStart: Float = 1.1f,
    val camStart: Float = 1.45f,
    val camDelayMs: Float = 100f,
    val camDurMs: Float = 850f,
    // LAYERS
    val wallDepth: Float = 0.07f,
    val edgeBlurPx: Float = 18f,
    val edgeFall: Float = 0.10f,
    val contact: Float = 0.50f,
    val contactFall: Float = 0.045f,
    val vignette: Float = 0.40f,
    val vignetteFall: Float = 0.20f,
    val rimDefocusPx: Float = 6f,
) {
    val rim get() = Layer(rimStart, 1f, 0f, 480f)
    /**
     * The wall starts at least 0.06 above the rim and never below 1.16. For example, a rimStart of
     * 1.1 gives max(1.16, 1.16) = 1.16, and a rimStart of 1.2 gives 1.26.
     */
    val wall get() = Layer(maxOf(1.16f, rimStart + 0.06f), 1f, 30f, 570f)
    val cam get() = Layer(camStart, 1f, camDelayMs, camDurMs)
    val blur get() = Layer(DepthMath.BLUR_START_PX, 0f, 180f, 750f)

    /**
     * Keys here must match the names that loadFrom reads, or a saved value is silently replaced by
     * its default on the next load.
     */
    fun saveTo(put: (String, Float) -> Unit) {
        put("dp.rimStart", rimStart); put("dp.camStart", camStart)
        put("dp.camDelayMs", camDelayMs); put("dp.camDurMs", camDurMs)
        put("dp.wallDepth", wallDepth); put("dp.edgeBlurPx", edgeBlurPx)
        put("dp.contact", contact); put("dp.vignette", vignette); put("dp.rimDefocusPx", rimDefocusPx)
    }

    companion object {
        /** Defaults overridden by any saved values, clamped to their ranges; NaN falls back to the default. */
        fun loadFrom(get: (String, Float) -> Float): DepthParams {
            val d = DepthParams()
            // Keys are read as "dp." plus k. For example, a stored camStart of 2.0 loads as 1.8, a
            // missing key returns def, and def itself is also clamped.
            fun f(k: String, def: Float, lo: Float, hi: Float): Float {
                val v = get("dp.$k", def); return if (v.isNaN()) def else v.coerceIn(lo, hi)
            }
            return DepthParams(
                rimStart = f("rimStart", d.rimStart, 1.0f, 1.25f),
                camStart = f("camStart", d.camStart, 1.0f, 1.8f),
                camDelayMs = f("camDelayMs", d.camDelayMs, 0f, 300f),
                camDurMs = f("camDurMs", d.camDurMs, 300f, 1600f),
                wallDepth = f("wallDepth", d.wallDepth, 0f, 0.15f),
                edgeBlurPx = f("edgeBlurPx", d.edgeBlurPx, 0f, 48f),
                edgeFall = d.edgeFall,
                contact = f("contact", d.contact, 0f, 0.85f),
                contactFall = d.contactFall,
                vignette = f("vignette", d.vignette, 0f, 0.75f),
                vignetteFall = d.vignetteFall,
                rimDefocusPx = f("rimDefocusPx", d.rimDefocusPx, 0f, 24f),
            )
        }
    }
}
