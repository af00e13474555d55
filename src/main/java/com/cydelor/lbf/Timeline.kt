package com.cydelor.lbf

// Timings and targets of the reveal and re-acquire animations.
data class Timeline(
    val revealStartMs: Long = 0L,
    val revealMs: Long = 8000L,
    val finalScale: Float = 0.60f,

    val reacqStartMs: Long = 0L,
    val reacqMs: Long = 200L,       // re-acquire animation length
    val reacqFromScale: Float = 1.0f,
    val reacqFromDefocus: Float = 1.0f,
)
