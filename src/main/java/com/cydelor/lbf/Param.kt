package com.cydelor.lbf

/**
 * One adjustable parameter: its range, an optional neutral value and a default.
 *
 * @property min minimum value
 * @property max maximum value
 * @property neutral the neutral value, or null if there is none
 */
public data class Param(
    val key: String,
    val label: String,
    val min: Float,
    val max: Float,
    val neutral: Float?,
    val since: Int = 1,
    /** Default value; falls back to [neutral], or 0 when there is none. */
    val def: Float = neutral ?: 0f,
)
