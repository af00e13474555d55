/*
 * Converts camera intrinsics into a rotated output, using three mapped points to find which source
 * axis ends up horizontal.
 */
package com.cydelor.lbf

object ArFraming {
    /**
     * Post-rotation fx/fy/cx/cy from where the source corners land in the
     * rotated output: p0 = output pixel of the source top-left corner,
     * px = that corner moved +fx horizontally, py = moved +fy vertically.
     * The source axis that maps mostly horizontally supplies the output fx.
     */
    fun intrinsicsInOutput(
        fx: Float,
        fy: Float,
        p0x: Float,
        p0y: Float,
        pxx: Float,
        pxy: Float,
        pyx: Float,
        pyy: Float,
        outH: Float,
    ): FloatArray {
        val dWx = pxx - p0x
        val dWy = pxy - p0y
        val dHx = pyx - p0x
        val dHy = pyy - p0y
        // Example for a quarter turn: p0 (0,0), px (0,1) and py (1,0) give dHx 1 against dWx 0, so
        // swap is true, the width becomes fy and the height fx.
        val swap = Math.abs(dHx) > Math.abs(dWx)
        val wLen = if (swap) Math.abs(dHx) * fy else Math.abs(dWx) * fx
        val hLen = if (swap) Math.abs(dWy) * fx else Math.abs(dHy) * fy
        // The transform is y-up while cy is measured in y-down row space, hence outH - p0y.
        return floatArrayOf(wLen, hLen, p0x, outH - p0y)
    }
}
