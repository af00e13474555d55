/*
 * Sizes the cache so its total bytes stay under one hard cap. keyDims scales a frame into the key
 * box, and slotBytes and fixedBytes price one slot and the fixed part. maxSlots divides whatever
 * the fixed part leaves by the slot price.
 */
package com.cydelor.lbf

import kotlin.math.roundToInt

/**
 * Cache byte budget: the slot count is the largest value up to SLOTS for which
 * the fixed and per-slot costs fit HARD_CAP_BYTES.
 */
object CacheBudget {
    /** Per-slot metadata bytes on top of the pixel data. */
    private const val META_BYTES = 256L

    /** Cache-space key dims inside the KEY_LONGEST box, aspect preserved; each side ≥ 2. */
    fun keyDims(w: Int, h: Int, out: IntArray) {
        if (w >= h) {
            out[0] = CacheConst.KEY_LONGEST
            // Example: 1920x1080 gives 256 by round(1080*256/1920) = 144. The floor of 2 keeps
            // very thin frames from collapsing to zero.
            out[1] = maxOf(2, ((h * CacheConst.KEY_LONGEST.toFloat()) / w).roundToInt())
        } else {
            out[1] = CacheConst.KEY_LONGEST
            out[0] = maxOf(2, ((w * CacheConst.KEY_LONGEST.toFloat()) / h).roundToInt())
        }
    }

    fun slotBytes(kw: Int, kh: Int): Long = kw.toLong() * kh * 4 * 3 + META_BYTES

    /** Fixed cost counted against the same HARD_CAP_BYTES budget. */
    fun fixedBytes(lowW: Int, lowH: Int): Long = lowW.toLong() * lowH * 16 + 2048

    fun totalBytes(slots: Int, kw: Int, kh: Int, lowW: Int, lowH: Int): Long =
        fixedBytes(lowW, lowH) + slots * slotBytes(kw, kh)

    /** Largest slot count up to SLOTS whose total fits HARD_CAP_BYTES, never below 0. */
    fun maxSlots(kw: Int, kh: Int, lowW: Int, lowH: Int): Int {
        val avail = CacheConst.HARD_CAP_BYTES - fixedBytes(lowW, lowH)
        // If fixedBytes alone exceeds the cap, avail is negative, and the quotient is clamped to
        // zero slots.
        return minOf(CacheConst.SLOTS.toLong(), avail / slotBytes(kw, kh)).toInt().coerceAtLeast(0)
    }
}
