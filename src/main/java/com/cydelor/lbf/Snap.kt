package com.cydelor.lbf

/** Immutable frame snapshot the recording thread renders from. */
data class Snap(
    val state: VState,
    val rev: Long,
    /** Timeline as of this state. */
    val t: Timeline,
)
