package com.cydelor.lbf

/** Snapshot of everything the state machine needs from sensors + GL. */
data class Signals(
    val surfaceReady: Boolean,
    val motion: Float,
    val alignment: Float,
    // Render-thread revisions.
    val glUploadedRev: Long,
    val glCompositeRev: Long,
    val glFailedRev: Long,
    val tiltDeg: Float = 0f,
)
