package com.cydelor.lbf

/** High-level optics state: magnification [scale] and [defocus]. */
data class Optics(val scale: Float, val defocus: Float)
