/*
 * Gives the peephole as fractions of bitmap size. For finalScale 0.6 the center is at y 0.46, so
 * the hole spans x 0.2 to 0.8 and y 0.16 to 0.76.
 */
package com.cydelor.lbf

import android.graphics.RectF

/**
 * The peephole geometry. An asset carves an open peephole centered at
 * ([CX], [centerY]) with a half-extent of finalScale/2 of its width/height.
 * Used by prepare-time validation ([SceneAsset.validate]).
 */
internal object SceneGeometry {
    /**
     * The horizontal center is fixed; only the vertical center depends on scale.
     */
    const val CX = 0.50f

    /** Vertical peephole center, shifted upward as the final scale shrinks. */
    fun centerY(finalScale: Float): Float = 0.5f - (1f - finalScale) * 0.10f

    /**
     * The peephole in pixels for a [w]x[h] bitmap at final scale [finalScale].
     */
    fun hole(w: Int, h: Int, finalScale: Float): RectF = RectF(
        w * (CX - finalScale / 2f), h * (centerY(finalScale) - finalScale / 2f),
        w * (CX + finalScale / 2f), h * (centerY(finalScale) + finalScale / 2f),
    )
}
