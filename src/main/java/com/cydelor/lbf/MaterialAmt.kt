/*
 * Gives each material an amount in 0..2, stored under its own preference key, and a fallback pass
 * that blends source and material by that amount. MIX_FRAG keeps the material's alpha and clamps
 * colour, so an amount of 2 extrapolates past the material but stays within 0..1.
 */
package com.cydelor.lbf

/**
 * Per-material amount: how strongly a material is mixed over the source frame.
 */
object MaterialAmt {
    /** 100%: the material drawn as is. */
    const val DEFAULT = 1f

    /** Generic pass that mixes the source and material colours by `uAmt`. */
    const val MIX_FRAG = "uniform sampler2D uSrc; uniform sampler2D uMat; uniform float uAmt; varying vec2 vUv;\nvoid main(){ vec4 m = texture2D(uMat, vUv); gl_FragColor = vec4(clamp(mix(texture2D(uSrc, vUv).rgb, m.rgb, uAmt), 0.0, 1.0), m.a); }\n"

    /** Clamps to 0..2; NaN falls back to 1. */
    fun clamp(a: Float): Float = if (a.isNaN()) DEFAULT else a.coerceIn(0f, 2f)
    /**
     * The id "original" gives "matAmt.original".
     */
    fun prefKey(id: String): String = "matAmt.$id"

    // The generic mix pass is needed only when the amount differs from 100%
    // and the last pass does not apply the amount itself.
    fun needsGenericPass(amt: Float, lastPassDeclaresAmt: Boolean): Boolean =
        !lastPassDeclaresAmt && amt != DEFAULT

}
