/*
 * Holds per-surface recolour palettes and turns a stored palette index into a swatch position, a
 * label and a preference key, wrapping any index into range. recolor applies a chosen swatch to
 * one packed pixel. It scales the swatch by that pixel's luma against a reference luma, then
 * blends it in by a strength, so shading survives the colour change.
 */
package com.cydelor.lbf

/**
 * The colour palettes each surface may be recoloured into, and the luminance-preserving recolour
 * itself. Pure ints and floats, no Android type.
 */
object MaterialColor {

    /** The swatches per id. Index 0 is not a swatch: it is the original colour, i.e. recolour off. */
    val PALETTES: Map<String, IntArray> = mapOf(
        "dollhouse" to intArrayOf(
            0,                          // Original
            0x2BB5A8, 0x9A6BD6, 0x4D9BE6, 0xF2C230, 0xD83A3A,
        ),
        "birdhouse" to intArrayOf(
            0,                          // Original
            0x5A3A22, 0xC88A3C, 0x3F7A4A, 0x2F4F85, 0xB8AE9C,
        ),
        "mason_jar" to intArrayOf(
            0,                          // Original
            0x3E6FC0, 0x4FA05A, 0xE6B93A, 0x8A5CC0, 0x4A4A4A
        ),
        "cardboard_box" to intArrayOf(
            0,                          // Original
            0xC0392B, 0x2F6FC0, 0xE8C020, 0x2E9A55, 0x2A2A2A,
        ),
    )

    /**
     * An unknown id counts as a one-entry palette, so clamp maps every index to 0 and label
     * reports Original.
     */
    fun size(id: String): Int = PALETTES[id]?.size ?: 1

    /** Wraps any index, negative or too large, into the palette's range instead of throwing. */
    fun clamp(id: String, i: Int): Int = Math.floorMod(i, size(id))

    fun next(id: String, i: Int): Int = clamp(id, i + 1)

    /**
     * Index 0 reads Original, and with six entries index 3 reads 3/5, counting only the real
     * swatches.
     */
    fun label(id: String, i: Int): String =
        if (clamp(id, i) == 0) "Original" else "${clamp(id, i)}/${size(id) - 1}"

    /** Preference key for the chosen palette index of [id]. */
    fun prefKey(id: String): String = "matIdx.$id"

    /** Rec. 709 luma. */
    fun luma(r: Float, g: Float, b: Float): Float = 0.2126f * r + 0.7152f * g + 0.0722f * b

    /**
     * [target] scaled by the luminance of [rgb] relative to [refLuma], then mixed into [rgb] by [m]
     * (capped at 1). Alpha is kept; [m] <= 0 returns [rgb] unchanged.
     */
    fun recolor(rgb: Int, m: Float, refLuma: Float, target: Int): Int {
        if (m <= 0f) return rgb
        val r = ((rgb shr 16) and 0xFF) / 255f
        val g = ((rgb shr 8) and 0xFF) / 255f
        val b = (rgb and 0xFF) / 255f
        // k is this pixel's brightness relative to the reference; the floor on refLuma keeps a
        // zero reference from dividing by zero.
        val k = luma(r, g, b) / refLuma.coerceAtLeast(0.001f)
        val tr0 = ((target shr 16) and 0xFF) / 255f
        val tg0 = ((target shr 8) and 0xFF) / 255f
        val tb0 = (target and 0xFF) / 255f
        val tr = tr0 * k
        val tg = tg0 * k
        val tb = tb0 * k
        // Half of the brightest channel's overshoot past 1 is added to every channel, desaturating
        // toward white instead of clipping a single channel.
        val over = kotlin.math.max(0f, kotlin.math.max(tr, kotlin.math.max(tg, tb)) - 1f) * 0.5f
        val a = m.coerceAtMost(1f)
        // Picks the source channel by shift, adds the shared overshoot, clamps, moves toward the
        // result by a, then rounds and shifts it back into place. Example: white against refLuma
        // 0.5 gives k 2, so target 0xD83A3A lifts red to about 1.69. That makes over about 0.35,
        // so red clips at 1 and green and blue land near 0.80.
        fun ch(tc: Float, sh: Int): Int {
            val base = when (sh) { 16 -> r; 8 -> g; else -> b }
            val desat = (tc + over).coerceIn(0f, 1f)
            val v = base + (desat - base) * a
            val s = (v * 255f + 0.5f).toInt().coerceIn(0, 255)
            return s shl sh
        }
        return (rgb and 0xFF000000.toInt()) or ch(tr, 16) or ch(tg, 8) or ch(tb, 0)
    }
}
