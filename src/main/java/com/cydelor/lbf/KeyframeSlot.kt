/*
 * Groups one keyframe's values as mutable fields with zero defaults, except aliveFrac, which
 * starts at 1; c2w is a fixed 16-float array updated in place.
 */
package com.cydelor.lbf

/** One stored keyframe: pose, timestamp and mutable co-visibility bookkeeping. */
class KeyframeSlot {
    var tsNs = 0L
    var used = false
    var obs = 0; var lastObsNs = 0L
    var aliveFrac = 1f
    var confirmedFrac = 0f
    var violatedFrac = 0f
    var depthTsNs = 0L          // depth snapshot's timestamp
    var cx = 0f; var cy = 0f    // principal point
    var fx = 0f; var fy = 0f    // focal length in px
    val c2w = FloatArray(16)
}
