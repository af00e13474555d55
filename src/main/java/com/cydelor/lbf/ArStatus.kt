package com.cydelor.lbf

/** Lightweight ARCore status. */
data class ArStatus(
    val state: String,
    val tracking: Boolean,
    val depthLive: Boolean,
    val depthAgeMs: Float,
    val fps: Float,
    val depthSize: String,
)
