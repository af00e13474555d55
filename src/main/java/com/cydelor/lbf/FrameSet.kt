/*
 * Holds one photo frame's pictures and its layout.
 */
package com.cydelor.lbf

import android.graphics.Bitmap

/** A photo frame: [frame], [blur] and [mask] of one size, its [layout], and an optional [sdf]. */
class FrameSet(
    val id: String,
    val frame: Bitmap,
    val blur: Bitmap,
    val mask: Bitmap,
    val layout: FrameLayout,
    val sdf: Bitmap? = null,
)
