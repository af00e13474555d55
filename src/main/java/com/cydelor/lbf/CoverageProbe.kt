package com.cydelor.lbf

/**
 * Live camera-bound coverage abstraction used by the effect chain.
 */
interface CoverageProbe {
    /**
     * Returns the fraction [0, 1] of the current aperture covered by valid camera depth,
     * as measured on the last downloaded live frame.
     */
    fun coverage(liftDeg: Float): Float

    /**
     * True if no significant void was found inside the central 50% of the aperture
     * on the last live frame.
     */
    fun centralOk(): Boolean
}
