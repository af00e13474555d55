package com.cydelor.lbf

/**
 * Is a depth frame too far in time from the camera frame it's paired with?
 */
object DepthStaleness {
    /** The ceiling, in milliseconds. */
    const val MAX_AGE_MS = 200f

    /** How far depth trails (+) or leads (-) the image it is paired with, in ms. */
    fun ageMs(frameTimestampNs: Long, depthTimestampNs: Long): Float =
        (frameTimestampNs - depthTimestampNs) / 1_000_000f

    /** NaN counts as stale; otherwise stale when the absolute age exceeds [MAX_AGE_MS]. */
    fun isStale(ageMs: Float): Boolean =
        ageMs.isNaN() || kotlin.math.abs(ageMs) > MAX_AGE_MS
}
