/*
 * Plain JUnit tests of the depth and framing helpers: DepthCodec codes, fade and staleness timing,
 * DepthParams storage, DepthMath curves, DepthPlane packing, FocusBand and FocusTracker,
 * PivotEstimator, CoverageMeter, SurfaceMath, PerspPose and FrameMath. Depth images are RGBA byte
 * arrays whose alpha byte carries the depth code. meta builds a 640×480 FrameMeta with its
 * principal point at the centre and fx = fy.
 */
package com.cydelor.lbf

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer
import kotlin.math.tanh

private fun meta(c2w: FloatArray = PerspPose.yawPose(0f, 0f, 0f, 0f), fx: Float = 500f) =
    FrameMeta(1L, 0, 640, 480, fx, fx, 320f, 240f, c2w, floatArrayOf(0f, 1f, 0f), true, true, 10f, 1L)

/** Camera looking straight down: camera +Z is world up, camera +Y is world -Z. */
internal val DOWN = floatArrayOf(1f, 0f, 0f, 0f, 0f, 0f, -1f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f)

class DepthFocusTest {
    private fun rgba(w: Int, h: Int, alpha: (Int, Int) -> Int) =
        ByteArray(w * h * 4).also { for (y in 0 until h) for (x in 0 until w) it[(y * w + x) * 4 + 3] = alpha(x, y).toByte() }

    @Test fun codecSpacesCodesEvenlyInInverseDepth() {
        // Codes 1 to 254 split inverse depth from 1/8 to 4 into 253 steps of 3.875/253. One metre
        // lands at 1 + 0.875 ÷ (3.875/253) ≈ 58.1, so code 58, which decodes to about 1.002 m.
        assertEquals(listOf(1, 254, 58), listOf(8f, 0.25f, 1f).map(DepthCodec::encode))
        // 0.2 m, 9 m, NaN and infinity all encode as 0, and codes 0, 255 and −1 decode to NaN.
        assertEquals(listOf(0, 0, 0, 0), listOf(0.2f, 9f, Float.NaN, Float.POSITIVE_INFINITY).map(DepthCodec::encode))
        assertTrue(listOf(0, 255, -1).all { DepthCodec.decode(it).isNaN() })
        assertEquals(1.002f, DepthCodec.decode(58), 1e-3f)
        // Round trips stay within half a step of inverse depth, and a larger code means a nearer
        // depth.
        for (z in listOf(0.3f, 0.7f, 2f, 5f)) {
            val inv = 1f / DepthCodec.decode(DepthCodec.encode(z))
            assertEquals(1f / z, inv, 3.875f / 253 / 2 + 1e-5f)
        }
        assertTrue(DepthCodec.decode(100) < DepthCodec.decode(99))
    }

    @Test fun fadeAndStalenessFollowTheFrameClock() {
        // mix is 0 with no start (−1) or before the start, 0.5 at 150 ms and 1 at 400 ms.
        assertEquals(listOf(0f, 0.5f, 1f, 0f), listOf(DepthFade.mix(500, -1), DepthFade.mix(1150, 1000), DepthFade.mix(1400, 1000), DepthFade.mix(900, 1000)))
        // Ages are nanosecond differences expressed in ms; 300 ms, −201 ms and NaN are stale,
        // while 200 and −150 ms are not.
        assertEquals(300f, DepthStaleness.ageMs(1_300_000_000L, 1_000_000_000L), 1e-3f)
        assertEquals(-150f, DepthStaleness.ageMs(1_000_000_000L, 1_150_000_000L), 1e-3f)
        assertEquals(listOf(true, false, false, true, true), listOf(300f, -150f, 200f, -201f, Float.NaN).map(DepthStaleness::isStale))
    }

    @Test fun paramsRoundTripThroughTheStoreAndClampOnLoad() {
        val p = DepthParams(1.2f, 1.6f, 50f, 900f, 0.1f, 20f, contact = 0.6f, vignette = 0.5f, rimDefocusPx = 8f)
        val store = HashMap<String, Float>()
        p.saveTo { k, v -> store[k] = v }
        assertEquals(p, DepthParams.loadFrom { k, d -> store[k] ?: d })
        assertEquals(DepthParams(), DepthParams.loadFrom { _, d -> d })
        // Values are clamped on load: camStart 2 becomes 1.8, a NaN contact becomes 0.5 and a 10
        // ms camDurMs rises to 300.
        val odd = DepthParams.loadFrom { k, d -> when (k) { "dp.camStart" -> 2f; "dp.contact" -> Float.NaN; "dp.camDurMs" -> 10f; else -> d } }
        assertEquals(listOf(1.8f, 0.5f, 300f), listOf(odd.camStart, odd.contact, odd.camDurMs))
        assertEquals(1.26f, p.wall.start, 1e-6f)
        assertEquals(1.16f, DepthParams().wall.start, 1e-6f)
    }

    @Test fun mathCurvesMeetTheirDocumentedPoints() {
        val l = Layer(0f, 1f, 100f, 200f)
        // At 200 ms this layer gives 0.875 = 1 − 0.5³; it stays 0 at 50 ms and reaches 1 by 400
        // ms.
        assertEquals(0.875f, DepthMath.value(l, 200f), 1e-6f)
        assertEquals(listOf(0f, 1f), listOf(DepthMath.value(l, 50f), DepthMath.value(l, 400f)))
        assertEquals(1f, DepthMath.progress(Layer(0f, 1f, 500f, 0f), 0f))
        assertEquals(950f, DepthMath.totalMs(DepthParams()))
        assertEquals(1300f, DepthMath.totalMs(DepthParams(camDelayMs = 300f, camDurMs = 1000f)))
        assertEquals(1.25f, DepthMath.cameraCover(0.1f), 1e-6f)
        assertEquals(1f / 0.6f, DepthMath.cameraCover(0.5f), 1e-6f)
        assertEquals(0.25f, DepthMath.anchorCentre(2f, 0f)); assertEquals(0.75f, DepthMath.anchorCentre(2f, 1f))
        assertEquals(0.04f, DepthMath.wallShift(0.05f, 0.01f), 1e-6f)
        assertEquals(-0.012f, DepthMath.wallShift(-0.02f, 0.01f), 1e-6f)
        assertEquals(0.2f * tanh(0.1f / 0.2f), DepthMath.camShift(0.5f, 0.2f), 1e-6f)
        assertEquals(listOf(0.5f, 1f, 3f, 4f), listOf(3.2f, 6.4f, 25.6f, 100f).map { Math.round(DepthMath.sigmaToF(it) * 1e5f) / 1e5f })
        assertEquals(0.5f, DepthMath.edgeWeight(0.05f, 0.1f), 1e-6f)
        assertEquals(0.5f, DepthMath.contactShadow(-1f, 0.5f, 0.1f))
        assertEquals(0.5f / Math.E.toFloat(), DepthMath.contactShadow(0.1f, 0.5f, 0.1f), 1e-6f)
        assertEquals(0.3f, DepthMath.transmission(0f, DepthParams()), 1e-6f)
        assertEquals((1 - 0.25f) * (1 - 0.2f), DepthMath.transmission(0f, DepthParams(), 0.5f), 1e-6f)
        assertEquals(9f * 2f * 0.5f, DepthMath.edgeSigmaPx(0.05f, DepthParams(), 2f), 1e-5f)
        assertEquals(listOf(0.8f, 1f), listOf(DepthMath.revealMul(0f), DepthMath.revealMul(1f)))
        assertEquals(listOf(0.5f, 1f), listOf(DepthMath.rimBlend(5.76f, 1f), DepthMath.rimBlend(20f, 1f)))
    }

    @Test fun planePackingStripsRowPaddingAndRestoresThePosition() {
        val src = ByteBuffer.allocate(2 + 3 * 8)
        for (i in 0 until src.capacity()) src.put(i, i.toByte())
        src.position(2)
        val dst = ByteBuffer.allocate(12)
        // From position 2, each of the 3 rows starts 8 bytes after the previous one and yields 4
        // bytes, so bytes 6–9 and 14–17 are skipped; src's position is back at 2 afterwards.
        DepthPlane.pack(src, 2, 3, 8, 2, dst)
        assertEquals(2, src.position())
        assertArrayEquals(byteArrayOf(2, 3, 4, 5, 10, 11, 12, 13, 18, 19, 20, 21), ByteArray(dst.remaining()).also { dst.get(it) })
        // mm joins a low and a high byte into an unsigned 16-bit value, so two −1 bytes give
        // 65535.
        assertEquals(0x1234, DepthPlane.mm(0x34, 0x12))
        assertEquals(65535, DepthPlane.mm(-1, -1))
        assertTrue(runCatching { DepthPlane.pack(src, 2, 3, 8, 4, dst) }.isFailure)
    }

    @Test fun focusBandSelectsCellsWithinHalfWidthOfTheTiltedLine() {
        // In a 1×5 grid the cell centres sit at 0.1, 0.3, 0.5, 0.7 and 0.9. A 0.2-wide band at 0.5
        // keeps only the middle cell, and at 0.7 it keeps the second cell of the array.
        assertArrayEquals(booleanArrayOf(false, false, true, false, false), FocusBand.mask(1, 5, 0.5f, 0.2f, 0f, 1f))
        assertArrayEquals(booleanArrayOf(false, true, false, false, false), FocusBand.mask(1, 5, 0.7f, 0.2f, 0f, 1f))
        val q = (Math.PI / 2).toFloat()
        assertArrayEquals(booleanArrayOf(false, false, true, false, false), FocusBand.mask(5, 1, 0.5f, 0.2f, q, 1f))
        assertTrue(FocusBand.mask(5, 1, 0.5f, 0.2f, q, 0.2f).all { it })
        // 45° band rising to the right passes the bottom-left and top-right cells.
        assertArrayEquals(booleanArrayOf(false, true, true, false), FocusBand.mask(2, 2, 0.5f, 0.2f, (Math.PI / 4).toFloat(), 1f))
    }

    @Test fun focusMedianNeedsEnoughValidCellsAndTakesTheUpperMiddle() {
        val c = intArrayOf(10, 60, 120, 200, 250, 0, 0, 0)
        val all = BooleanArray(8) { true }
        // Code 0 is invalid, so 5 of the 8 cells count: 0.625 passes 0.15 but fails 0.7. The
        // median of 10, 60, 120, 200 and 250 is 120. Of 60, 120, 200 and 250, the upper middle
        // value 200 is taken. Three valid cells give NaN even with no minimum fraction.
        assertEquals(1f / DepthCodec.decode(120), FocusTracker.medianInv(c, all, 0.15f), 1e-6f)
        assertEquals(1f / DepthCodec.decode(200), FocusTracker.medianInv(c, BooleanArray(8) { it in 1..4 }, 0.15f), 1e-6f)
        assertTrue(FocusTracker.medianInv(c, BooleanArray(8) { it < 3 }, 0f).isNaN())
        assertTrue(FocusTracker.medianInv(c, all, 0.7f).isNaN())
    }

    @Test fun focusTrackerSmoothsHoldsAndLosesFocus() {
        val t = FocusTracker(tauMs = 200f, holdMs = 1000)
        val sel = BooleanArray(4) { true }
        val near = IntArray(4) { 200 }; val far = IntArray(4) { 20 }; val none = IntArray(4)
        val a = 1f / DepthCodec.decode(200); val b = 1f / DepthCodec.decode(20)
        assertEquals(a, t.update(0, near, sel), 1e-6f)
        // With tau at 200 ms, a step after 200 ms moves 1 − e⁻¹ of the way. Empty frames hold the
        // value for 1000 ms and give NaN after that. The next valid reading, or one after a reset,
        // starts from that reading alone.
        assertEquals(a + (b - a) * (1f - Math.exp(-1.0).toFloat()), t.update(200, far, sel), 1e-5f)
        val held = t.invFocus
        assertEquals(held, t.update(1200, none, sel), 0f)
        assertTrue(t.update(1201, none, sel).isNaN())
        assertEquals(b, t.update(1300, far, sel), 1e-6f)
        t.reset()
        assertEquals(a, t.update(1400, near, sel), 1e-6f)
    }

    @Test fun pivotTakesTheCentralMedianAndRestartsOnJumps() {
        val p = PivotEstimator()
        // The 10×10 central block at x, y 5–14 gets code in its first fg cells row by row and 0
        // elsewhere; the code 7 strip at x < 5 lies outside the block.
        val frame = { code: Int, fg: Int -> rgba(20, 20) { x, y -> if (x in 5..14 && y in 5..14 && (y - 5) * 10 + x - 5 < fg) code else if (x < 5) 7 else 0 } }
        assertTrue(p.update(frame(100, 100), 20, 20))
        assertEquals(DepthCodec.decode(100), p.depth, 1e-6f)
        val z1 = p.depth
        // A small change is blended 0.35 of the way and a jump to 70 restarts at that depth. Only
        // 29 filled cells of 100 are too few, so the estimate turns invalid.
        assertTrue(p.update(frame(98, 100), 20, 20))
        assertEquals(z1 + 0.35f * (DepthCodec.decode(98) - z1), p.depth, 1e-5f)
        assertTrue(p.update(frame(70, 100), 20, 20))
        assertEquals(DepthCodec.decode(70), p.depth, 1e-6f)
        assertFalse(p.update(frame(100, 29), 20, 20))
        assertEquals(0.29f, p.fraction, 1e-6f)
        assertFalse(p.valid)
        // The central block holds 30 cells of code 50, 20 of 80 and 50 of 200, and the median
        // lands on 80.
        val mixed = rgba(20, 20) { x, y -> if (x in 5..14 && y in 5..14) (if (y < 8) 50 else if (y < 10) 80 else 200) else 0 }
        assertTrue(p.update(mixed, 20, 20))
        assertEquals(DepthCodec.decode(80), p.depth, 1e-6f)
    }

    @Test fun coverageFillsNearlyValidGapsAndFindsTheCentralHole() {
        val m = CoverageMeter(400)
        val hole = rgba(20, 20) { x, y -> if (x in 8..12 && y in 8..12 || x == 2 && y == 2) 0 else 9 }
        // The 5×5 hole loses its four corners to the fill; its 3×3 core is open.
        assertEquals(379 / 400f, m.measure(hole, 20, 20, Aperture.FULL), 1e-6f)
        // 379 = 400 − 21, so the lone gap at (2, 2) is filled too. The central 100 cells contain
        // the 9-cell open core, so centralOk is false.
        assertEquals(listOf(9, 100), listOf(m.centralHoleCells, m.centralCells))
        assertFalse(m.centralOk)
        // On 20 px, the aperture from 0.4 to 0.65 spans cells 8 to 12, which is the hole itself;
        // only its 4 filled corners count.
        assertEquals(4 / 25f, m.measure(hole, 20, 20, Aperture(0.4f, 0.4f, 0.65f, 0.65f)), 1e-6f)
        assertEquals(0.8f, m.measure(rgba(20, 20) { x, _ -> if (x >= 16) 0 else 1 }, 20, 20, Aperture.FULL), 1e-6f)
        assertTrue(m.centralOk)
        // A two-column gap through the middle still lowers coverage to 0.9, but it adds no central
        // hole cells.
        assertEquals(0.9f, m.measure(rgba(20, 20) { x, _ -> if (x == 10 || x == 11) 0 else 1 }, 20, 20, Aperture.FULL), 1e-6f)
        assertEquals(0, m.centralHoleCells)
    }

    @Test fun surfaceInputScalesIntrinsicsAndExpressesUpInCameraAxes() {
        assertArrayEquals(floatArrayOf(0f, 0f, 1f), SurfaceMath.upInCamera(DOWN, floatArrayOf(0f, 1f, 0f)), 1e-6f)
        assertArrayEquals(floatArrayOf(0f, 1f, 0f), SurfaceMath.upInCamera(DOWN, floatArrayOf(0f, 0f, 0f)), 0f)
        assertArrayEquals(floatArrayOf(0f, 1f, 0f), SurfaceMath.upInCamera(FloatArray(9), floatArrayOf(1f, 0f, 0f)), 0f)
        // focusDepth falls back to 1.5 for NaN or 0 and keeps other values between 0.6 and 3.5.
        assertEquals(listOf(1.5f, 1.5f, 0.6f, 3.5f, 2f), listOf(Float.NaN, 0f, 0.1f, 10f, 2f).map(SurfaceMath::focusDepth))
        val s = SurfaceMath.fromMeta(meta(DOWN), 7, 320, 240, 9f)!!
        // The 320×240 depth texture is half the 640×480 frame, so fx, fy, cx and cy are halved,
        // and the 9 m focus is held to 3.5.
        assertEquals(listOf(7f, 250f, 250f, 160f, 120f, 3.5f), listOf(s.depthTex.toFloat(), s.fx, s.fy, s.cx, s.cy, s.focusM))
        assertArrayEquals(floatArrayOf(0f, 0f, 1f), s.up, 1e-6f)
        assertNull(SurfaceMath.fromMeta(meta(fx = 1f), 7, 320, 240, 1f))
        assertNull(SurfaceMath.fromMeta(meta(fx = Float.NaN), 7, 320, 240, 1f))
    }

    @Test fun poseHelpersUnprojectAndMeasurePitch() {
        val m = meta(PerspPose.yawPose((Math.PI / 2).toFloat(), 1f, 2f, 3f))
        assertArrayEquals(floatArrayOf(-1f, 0f, 0f), PerspPose.forward(m.cameraToWorld), 1e-6f)
        assertArrayEquals(floatArrayOf(1f, 2f, 3f), PerspPose.position(m.cameraToWorld), 0f)
        // (820 − 320)/500 × 2 = 2 and (−10 − 240)/500 × 2 = −1, with the point placed at z = −2.
        assertArrayEquals(floatArrayOf(2f, -1f, -2f), PerspPose.cameraPoint(m, 820f, -10f, 2f), 1e-6f)
        // Two metres ahead of a camera turned to face -X and two to its right (toward -Z).
        assertArrayEquals(floatArrayOf(-1f, 2f, 1f), PerspPose.unproject(m, 820f, 240f, 2f), 1e-5f)
        assertEquals(90f, PerspPose.pitchDownDeg(meta(DOWN)), 1e-4f)
        assertEquals(0f, PerspPose.pitchDownDeg(m), 1e-4f)
        val up = floatArrayOf(1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, -1f, 0f, 0f, 0f, 0f, 0f, 1f)
        assertEquals(-90f, PerspPose.pitchDownDeg(meta(up)), 1e-4f)
    }

    @Test fun frameMathShiftsWithinReserveAndShapesTheReveal() {
        assertEquals(tanh(0.5f), FrameMath.softClamp(0.5f, 1f), 1e-6f)
        assertEquals(listOf(0f, 0f), listOf(FrameMath.softClamp(1f, 0f), FrameMath.softClamp(Float.NaN, 1f)))
        assertEquals(listOf(0.2f, 0f), listOf(FrameMath.reserve(0.5f, 0.6f), FrameMath.reserve(0.2f, 0.6f)).map { Math.round(it * 1e5f) / 1e5f })
        assertEquals(-0.198f * tanh(0.2f / 0.198f), FrameMath.shift(1f, 0.2f, 1f, FrameMath.SIGN_Y), 1e-6f)
        assertEquals(0.35f, FrameMath.uv(0f, 0.5f, 0.4f, 0.05f), 1e-6f)
        assertEquals(listOf(0.5f, 1f, 0f), listOf(FrameMath.progress(0.75f, 0.5f), FrameMath.progress(0.3f, 1f), FrameMath.progress(1f, 0.5f)))
        assertEquals(0.515f * 5f, FrameMath.revealZoomStart(0.2f, 0.3f, 1f, 1f), 1e-5f)
        assertEquals(listOf(3f, 1f, 1f), listOf(FrameMath.revealZoomStart(0.05f, 0.05f, 1f, 1f), FrameMath.revealZoomStart(0.9f, 0.9f, 1f, 1f), FrameMath.revealZoomStart(0f, 1f, 1f, 1f)))
        // The zooms fit (0.7071/0.5)² = 2 and (1/0.5)² = 4, and they stay at 1 for 0.5 or when the
        // first argument is below the second.
        assertEquals(2f, FrameMath.revealZoom(0.70710677f, 0.5f, 4f), 1e-4f)
        assertEquals(listOf(4f, 1f, 1f), listOf(FrameMath.revealZoom(1f, 0.5f, 4f), FrameMath.revealZoom(0.5f, 0.5f, 4f), FrameMath.revealZoom(0.7f, 1f, 4f)).map { Math.round(it * 1e4f) / 1e4f })
        assertEquals(listOf(0.3f, 0.5f, 0.4f, 0.5f), listOf(FrameMath.zoomCentre(3f, 3f, 0.3f), FrameMath.zoomCentre(1f, 3f, 0.3f), FrameMath.zoomCentre(2f, 3f, 0.3f), FrameMath.zoomCentre(2f, 1f, 0.3f)).map { Math.round(it * 1e5f) / 1e5f })
        // smooth moves 1 − e⁻¹ of the way when the step equals the time constant, and a negative
        // step leaves the value unchanged.
        assertEquals(1f - Math.exp(-1.0).toFloat(), FrameMath.smooth(0f, 1f, 0.2f, 0.2f), 1e-6f)
        assertEquals(0.3f, FrameMath.smooth(0.3f, 1f, -1f, 0.2f))
    }
}
