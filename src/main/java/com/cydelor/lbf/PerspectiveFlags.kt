/*
 * Holds process-wide perspective switches in volatile fields, so a write on one thread is seen by
 * later reads on other threads. meshOn is computed on every read rather than stored, so it follows
 * changes to depthMesh and topDown.
 */
package com.cydelor.lbf

/**
 * Live perspective switches, shared across threads.
 */
object PerspectiveFlags {
    @Volatile var enabled = false
    @Volatile var surfaceCache = false
    @Volatile var surfaceMaterials = false
    /** Depth focus, on by default. */
    @Volatile var depthFocus = true
    @Volatile var depthMesh = false
    @Volatile var debugView: DebugView = DebugView.OFF
    @Volatile var debugLog = false
    /** Top-down view controller; null = inactive. */
    @Volatile var topDown: TopDownController? = null
    @Volatile var virtualLift = false

    /** True when the depth mesh is on or a top-down view is active. */
    val meshOn: Boolean get() = depthMesh || topDown != null
    @Volatile var focusEpoch = 0
}
