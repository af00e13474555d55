package com.cydelor.lbf

/** One shader pass: which fragment shader, at what fraction of the grid reference. */
data class MaterialPass(
    val frag: String,
    val scale: Float,
    /** True where this pass draws a cell grid. */
    val grid: Boolean = false,
    /** True where this pass works on the surface. */
    val surf: Boolean = false,
)
