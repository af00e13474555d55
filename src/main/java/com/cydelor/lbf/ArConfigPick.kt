/*
 * Picks the size entry nearest a target long side in one scan, keeping the best index found so
 * far.
 */
package com.cydelor.lbf

object ArConfigPick {
    /** Index of the entry whose long side is closest to [target]; ties go to the larger long side, -1 when empty. */
    fun index(longSides: IntArray, target: Int): Int {
        var best = -1
        for (i in longSides.indices) {
            val d = Math.abs(longSides[i] - target)
            // Example: longSides [1280, 1920] with target 1600 gives a distance of 320 for both,
            // so the larger side wins and index 1 is returned.
            if (best < 0 ||
                d < Math.abs(longSides[best] - target) ||
                (d == Math.abs(longSides[best] - target) && longSides[i] > longSides[best])
            ) best = i
        }
        return best
    }
}
