/*
 * The Coach Frame's colours: the metal swatches, the light-strip colour for each strip mode, the
 * shades behind the brushed-metal gradient and the bands of the strip's crawl.
 */
package com.cydelor.lbf

import androidx.core.graphics.ColorUtils

/** Frame metals and strip colours as opaque ARGB ints. */
object FramePalette {
    private const val WHITE = 0xFFFFFFFF.toInt()
    private const val BLACK = 0xFF000000.toInt()
    private const val COACH_STRIP = 0xFFB026FF.toInt()

    /** Plum (the default), gunmetal, silver, champagne, copper, navy. */
    val METAL = intArrayOf(
        0xFF4D3D4F.toInt(), 0xFF3C4148.toInt(), 0xFF9A9EA3.toInt(),
        0xFFB39A6B.toInt(), 0xFF9C5B3E.toInt(), 0xFF2F4A66.toInt(),
    )
    val SIZE = METAL.size

    /** Wraps any index, negative or too large, onto a real entry. */
    fun clamp(i: Int): Int = Math.floorMod(i, SIZE)

    /** COACH is the house strip, TINTED a lighter tone of the metal, OFF no strip (null). */
    fun stripColor(metalIdx: Int, mode: StripMode): Int? = when (mode) {
        StripMode.COACH -> COACH_STRIP
        StripMode.TINTED -> ColorUtils.blendARGB(METAL[clamp(metalIdx)], WHITE, 0.45f)
        StripMode.OFF -> null
    }

    /** Highlight, shadow, soft highlight and deep shadow of [metal], in gradient stop order. */
    fun shades(metal: Int): IntArray = intArrayOf(
        ColorUtils.blendARGB(metal, WHITE, 0.28f), ColorUtils.blendARGB(metal, BLACK, 0.22f),
        ColorUtils.blendARGB(metal, WHITE, 0.12f), ColorUtils.blendARGB(metal, BLACK, 0.38f),
    )

    /** Four crawl bands: the colour, a bright band, the colour again, a dim band. */
    fun stripSeq(color: Int): IntArray = intArrayOf(
        color, ColorUtils.blendARGB(color, WHITE, 0.5f), color, ColorUtils.blendARGB(color, BLACK, 0.45f),
    )
}
