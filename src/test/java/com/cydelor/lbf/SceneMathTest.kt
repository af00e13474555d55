/*
 * Tests the LocalGenMath pixel helpers and OrtMiganEngine. The helpers cover the hole rectangle,
 * mask, canvas, RGB planes, compositing, resize and blur. Pixels are row-major ARGB ints. Several
 * tests share a 4×3 grid whose hole holds only indices 5 and 6. The engine test runs a bundled
 * ONNX model through cancel-then-run cycles.
 */
package com.cydelor.lbf

import com.cydelor.lbf.LocalGenMath.GREY
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import java.io.File

class SceneMathTest {
    /**
     * Right and bottom are exclusive: row 1, columns 1 and 2, give indices 4+1 = 5 and 4+2 = 6.
     */
    private val hole = PxRect(1, 1, 3, 2)

    @Test fun holeMaskAndCanvasPlaceTheReferenceInTheScaledHole() {
        // A 0.25 scale on 100×100 gives a 26×25 hole whose left and top are 37 and 30.
        assertEquals(PxRect(37, 30, 63, 55), LocalGenMath.holePx(100, 100, 0.25f))
        assertEquals(listOf(5, 6), LocalGenMath.buildMask(4, 3, hole).withIndex().filter { it.value == 0xFF.toByte() }.map { it.index })
        val c = LocalGenMath.buildCanvas(4, 3, hole, intArrayOf(0x00112233, 0x7F445566))
        // The canvas outside the hole is GREY. Reference pixels are forced opaque, so alpha 0x00
        // and 0x7F both become 0xFF.
        assertArrayEquals(IntArray(12) { GREY }.also { it[5] = 0xFF112233.toInt(); it[6] = 0xFF445566.toInt() }, c)
        // A reference whose size differs from the hole area is rejected with an exception.
        assertEquals("reference must be hole-sized",
            runCatching { LocalGenMath.buildCanvas(4, 3, hole, IntArray(3)) }.exceptionOrNull()?.message)
    }

    @Test fun nchwPlanesRoundTripAndDropAlpha() {
        val px = intArrayOf(0x80112233.toInt(), 0xFFAABBCC.toInt())
        val planes = LocalGenMath.toNchw(px, 2, 1)
        // Planes come out as all R, then all G, then all B, one byte per pixel. Alpha is dropped,
        // and fromNchw restores it as 0xFF.
        assertArrayEquals(intArrayOf(0x11, 0xAA, 0x22, 0xBB, 0x33, 0xCC), planes.map { it.toInt() and 0xFF }.toIntArray())
        assertArrayEquals(intArrayOf(0xFF112233.toInt(), 0xFFAABBCC.toInt()), LocalGenMath.fromNchw(planes, 2, 1))
    }

    @Test fun compositeKeepsKnownPixelsAndShowsLiveOnlyInTheHole() {
        val out = IntArray(12) { 7 }
        LocalGenMath.restoreKnown(out, IntArray(12) { it }, LocalGenMath.buildMask(4, 3, hole))
        // restoreKnown writes the source into out only where the mask byte is set. Every other
        // pixel keeps its 7.
        assertArrayEquals(IntArray(12) { if (it == 5 || it == 6) it else 7 }, out)
        val plate = IntArray(12) { 0x00123456 }
        LocalGenMath.punchHole(plate, 4, hole)
        // The hole becomes fully transparent 0. The rest of the plate is forced opaque.
        assertArrayEquals(IntArray(12) { if (it == 5 || it == 6) 0 else 0xFF123456.toInt() }, plate)
        // overLive shows the live pixel wherever the plate is transparent and the plate everywhere
        // else.
        assertArrayEquals(IntArray(12) { if (it == 5 || it == 6) -it else 0xFF123456.toInt() },
            LocalGenMath.overLive(plate, IntArray(12) { -it }))
    }

    @Test fun resizeInterpolatesPixelCentresAndBlurAveragesCutWindows() {
        val src = intArrayOf(0, 0xFF)
        // With pixel-centre sampling, output pixel 1 maps to source x 0.25, so 0.25·255 ≈ 0x40.
        // Pixel 2 maps to 0.75, giving 0xBF. Results are opaque.
        assertArrayEquals(intArrayOf(0, 0x40, 0xBF, 0xFF).map { it or 0xFF000000.toInt() }.toIntArray(),
            LocalGenMath.resize(src, 2, 1, 4, 1))
        // An unchanged size still returns a new array with equal contents.
        assertNotSame(src, LocalGenMath.resize(src, 2, 1, 2, 1).also { assertArrayEquals(src, it) })
        val blurred = LocalGenMath.blur(intArrayOf(0, 0, 90, 0, 0), 5, 1, 1)
        assertArrayEquals(intArrayOf(15, 20, 30, 20, 15).map { it or 0xFF000000.toInt() }.toIntArray(), blurred)
    }

    /** inpaint-fill.onnx takes the model's uint8 image [1,3,h,w] and mask [1,1,h,w] and writes 200 where the mask is set. */
    @Test fun ortEngineRunsTheModelOnImageAndMaskAndSurvivesCancel() {
        // Each cancel comes before a run, and the run that follows must still produce full output.
        // Mask byte −1 is 0xFF.
        val eng = OrtMiganEngine(File(javaClass.getResource("/inpaint-fill.onnx")!!.toURI()))
        val check = { w: Int, h: Int, mask: ByteArray ->
            val n = w * h
            val want = ByteArray(3 * n) { if (mask[it % n] != 0.toByte()) 200.toByte() else it.toByte() }
            assertArrayEquals(want, eng.run(ByteArray(3 * n) { it.toByte() }, mask, w, h))
        }
        eng.cancel()
        check(3, 2, byteArrayOf(0, -1, 0, 0, 0, -1))
        eng.cancel()
        check(2, 2, byteArrayOf(0, 0, -1, 0))
    }
}
