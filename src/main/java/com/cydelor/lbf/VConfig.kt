/*
 * Holds default timings, thresholds and flags as an immutable data value; two derived getters
 * clamp raw settings into fixed ranges before use.
 */
package com.cydelor.lbf

/** Tunable timings and thresholds. */
data class VConfig(
    val stabilityMs: Long = 2000L,
    val revealMs: Long = 8000L,
    val finalScale: Float = 0.60f,
    val reacquireMs: Long = 200L,
    val minDwellMs: Long = 250L,
    val cooldownMs: Long = 600L,
    val moveDebounceMs: Long = 150L,
    val prepTimeoutMs: Long = 45_000L,
    val validateTimeoutMs: Long = 10_000L,
    val maxRetries: Int = 2,
    val movingAbove: Float = 1.0f,
    val stillBelow: Float = 0.55f,
    val alignBudget: Float = 1.0f,
    val primaryIsLocal: Boolean = true,
    val safeDeg: Float = 15.0f,
    val limitDeg: Float = 25.0f,
    val shakeAbove: Float = 4.0f,
) {
    /**
     * For example, reacquireMs 500 reads as 250, and 80 as 120.
     */
    val reacqMs get() = reacquireMs.coerceIn(120, 250)
    val scale get() = finalScale.coerceIn(0.45f, 0.85f)
}
