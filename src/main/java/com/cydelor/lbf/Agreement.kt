/*
 * Sorts one frame's pair of depths into the four codes by comparing their difference against a
 * tolerance that grows with range; callers need only classify.
 */
package com.cydelor.lbf

/**
 * Cheap per-frame agreement check.
 *
 * Compares the depth measured in the live camera (zCur) to the depth
 * our book says the anchor partner should have (zKeyInCur).
 *
 *   NONE     — signal unusable (NaN, too near, or no live depth)
 *   AGREE    — book and world agree within tolerance
 *   VIOLATE  — world farther than book
 *   OCCLUDED — world closer than book: something is between us and
 *              the partner
 *
 * Tolerance: a flat floor, a fraction of range, or a quadratic term in
 * range, whichever is largest.
 */
object Agreement {
    const val NONE = 0
    const val AGREE = 1
    const val VIOLATE = 2
    const val OCCLUDED = 3   // world closer than book: our partner is behind something

    /**
     * The floor wins up to z=1, the fraction up to about z=2.17, then the quadratic wins; for
     * example, z=2 gives 0.1 and z=3 gives 0.207.
     */
    fun tolerance(z: Float): Float =
        maxOf(0.05f, z * 0.05f, 0.023f * z * z)

    fun classify(zKeyInCur: Float, zCur: Float): Int {
        if (zKeyInCur.isNaN() || zKeyInCur < 0.1f) return NONE
        if (zCur.isNaN() || zCur <= 0f) return NONE
        val tol = tolerance(zKeyInCur)
        // A positive d means the world is farther than the book: book 2 and live 2.15 give d=0.15
        // > 0.1, so VIOLATE.
        val d = zCur - zKeyInCur
        return when {
            d > tol -> VIOLATE
            d < -tol -> OCCLUDED
            else -> AGREE
        }
    }
}
