/*
 * Bundles seven boolean results. allPass is recomputed on each read and is true only when all
 * seven are true.
 */
package com.cydelor.lbf

/** The seven readiness checks; [allPass] when all hold. */
data class Checks(
    val surface: Boolean,
    val stable: Boolean,
    val candidate: Boolean,
    val valid: Boolean,
    val uploaded: Boolean,
    val composited: Boolean,
    val aligned: Boolean,
) {
    val allPass: Boolean
        get() = surface && stable && candidate && valid && uploaded && composited && aligned
}
