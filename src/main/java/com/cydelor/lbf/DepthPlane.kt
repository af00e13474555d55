/*
 * Turns a DEPTH16 plane into a dense buffer. Each row's w*2 valid bytes are read at its own offset
 * from src's starting position and appended to dst, so the row padding is skipped. mm treats each
 * byte pair as little-endian.
 */
package com.cydelor.lbf

import java.nio.ByteBuffer

/**
 * DEPTH16 plane → packed dense buffer.
 *
 * A plane's row stride can be padded past `width * pixelStride`. Rows here hold
 * `width * 2` valid bytes; the padding is stripped so the result is dense.
 */
object DepthPlane {
    /**
     * Copy [w]x[h] DEPTH16 samples from [src] into [dst] as a dense buffer,
     * byte for byte.
     *
     * [src]'s position is restored after the copy. [dst] is cleared first and
     * comes back flipped for reading.
     */
    fun pack(src: ByteBuffer, w: Int, h: Int, rowStride: Int, pixelStride: Int, dst: ByteBuffer) {
        // Each sample is two bytes, so rows are copied as w*2 bytes.
        require(pixelStride == 2) { "depth16 pixelStride $pixelStride" }
        dst.clear()
        val base = src.position()
        // dst needs room for w*2*h bytes, or put throws BufferOverflowException.
        val row = ByteArray(w * 2)
        for (y in 0 until h) {
            // With rowStride 1280 and w 600, row 1 reads 1200 bytes from base+1280, and the
            // remaining 80 padding bytes are skipped.
            src.position(y * rowStride + base)
            src.get(row, 0, w * 2)
            dst.put(row)
        }
        src.position(base)
        dst.flip()
    }

    /**
     * Combine the low and high bytes of one sample into its unsigned 16-bit value.
     */
    fun mm(lo: Int, hi: Int): Int = (hi and 0xFF) * 256 + (lo and 0xFF)
}
