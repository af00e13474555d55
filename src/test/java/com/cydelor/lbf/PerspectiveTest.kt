/*
 * Tests the camera-perspective math. VirtualCamera swings the view up about a pivot, within a cap.
 * CropZoom picks the smallest covering zoom. LiftController chooses a lift from coverage probes.
 * The pitch policies map angles to lift, and Quat converts matrices and measures angles. Each test
 * builds its own objects. Only the LiftController test depends on call order, because the
 * controller keeps its target, probe count and eased output between update calls.
 */
package com.cydelor.lbf

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.cos
import kotlin.math.sin

class PerspectiveTest {
    /**
     * Multiplies degrees into radians for expected values computed in Double.
     */
    private val rad = Math.PI / 180
    /**
     * The solve results are compared to this exact identity. Tests that need a translated matrix
     * edit a copyOf it, so later identity checks still see the untouched matrix.
     */
    private val ident = FloatArray(16).also(VirtualCamera::identity)

    /** Column-major rotation matrix of the unit quaternion (x, y, z, w). */
    private fun mat(x: Float, y: Float, z: Float, w: Float) = floatArrayOf(
        1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0f,
        2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0f,
        2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0f,
        0f, 0f, 0f, 1f)

    /**
     * The coverage function and the centralOk flag are mutable, so one LiftController can be fed a
     * changing scene across successive updates.
     */
    private class Probe(var cov: (Float) -> Float, var ok: Boolean = true) : CoverageProbe {
        override fun coverage(liftDeg: Float) = cov(liftDeg)
        override fun centralOk() = ok
    }

    /**
     * solve returns the lift it actually applied, up to maxLiftDeg (15 with TopDownConst.CAP). The
     * pivot 2 units ahead must stay fixed under the result.
     */
    @Test fun virtualCameraSwingsUpAboutThePivotWithinTheCap() {
        val vc = VirtualCamera(TopDownConst.CAP)
        assertEquals(15f, vc.maxLiftDeg, 1e-4f)
        val out = FloatArray(16); val p = FloatArray(3)
        val pivot = floatArrayOf(0f, 0f, -2f); val up = floatArrayOf(0f, 1f, 0f)
        assertEquals(10f, vc.solve(10f, pivot, up, out), 1e-4f)
        VirtualCamera.apply(out, 0f, 0f, -2f, p)
        assertArrayEquals(pivot, p, 1e-5f)
        // The old camera sits below and ahead of the lifted one.
        VirtualCamera.apply(out, 0f, 0f, 0f, p)
        val a = 10 * rad
        // The origin turns 10° about a pivot 2 units away: y = −2·sin10° ≈ −0.347 and z = −2·(1 −
        // cos10°) ≈ −0.030.
        assertArrayEquals(floatArrayOf(0f, (-2 * sin(a)).toFloat(), (-2 * (1 - cos(a))).toFloat()), p, 1e-5f)
        // A 40° request is clamped to the 15° cap.
        assertEquals(15f, vc.solve(40f, pivot, up, out), 1e-4f)
        // A negative lift, or an up vector along the camera's z axis, gives zero lift and an exact
        // identity matrix.
        for ((lift, u) in listOf(-5f to up, 10f to floatArrayOf(0f, 0f, 1f))) {
            assertEquals(0f, vc.solve(lift, pivot, u, out))
            assertArrayEquals(ident, out, 0f)
        }
    }

    @Test fun virtualCameraHelpersUnprojectTheCentreAndRotateUp() {
        val o = FloatArray(3)
        // The expected x matches the centre column 1000/2 = 500, less cx 480, which is 20 px.
        // Dividing by fx 800 and scaling by depth 2 gives 0.05. The centre row 300 equals cy, so y
        // is 0.
        VirtualCamera.pivotPoint(2f, 1000, 600, 800f, 400f, 480f, 300f, o)
        assertArrayEquals(floatArrayOf(0.05f, 0f, -2f), o, 1e-6f)
        // For the DOWN pose, world up (0,1,0) is expected to land exactly on camera +z.
        VirtualCamera.upInCamera(DOWN, floatArrayOf(0f, 1f, 0f), o)
        assertArrayEquals(floatArrayOf(0f, 0f, 1f), o, 0f)
    }

    @Test fun cropZoomFindsTheSmallestCoveringZoom() {
        // Image 1000×800, focal 800, principal point (500, 400). The second argument is the depth
        // or range passed per case.
        val solve = { m: FloatArray, z: Float -> CropZoom.solve(m, z, 1000, 800, 800f, 800f, 500f, 400f) }
        assertEquals(1f, solve(ident, 2f))
        val shifted = ident.copyOf().also { it[12] = 0.2f }
        // The quad moves 80 px right, so the crop's left edge must reach 80: zoom 500/420, nudged by 1 %.
        assertEquals(500f / 420f * 1.01f, solve(shifted, 2f), 1e-3f)
        // With a second argument of 0, the shifted quad still needs no zoom.
        assertEquals(1f, solve(shifted, 0f))
        // A 0.8 shift would need 500/180 ≈ 2.8×, yet 1.5 comes back, so 1.5 acts as the ceiling.
        assertEquals(1.5f, solve(ident.copyOf().also { it[12] = 0.8f }, 2f))
        // A depth translation of 2 also runs into the same 1.5 ceiling.
        assertEquals(1.5f, solve(ident.copyOf().also { it[14] = 2f }, 2f))
    }

    @Test fun liftTakesTheLargestCoveredFractionWithHysteresis() {
        val lc = LiftController()
        val probe = Probe({ 1f })
        // The first update probes once and sets target 10, but it returns 0 because the output has
        // not eased yet.
        assertEquals(0f, lc.update(0, true, 12f, 10f, probe))
        assertEquals(10f to 1, lc.target to lc.probes)
        // After 200 ms the output has covered 1 − e⁻¹ ≈ 63 % of the way to 10, about 6.32.
        assertEquals(10f * (1 - Math.exp(-1.0)).toFloat(), lc.update(200, true, 12f, 10f, probe), 1e-4f)
        probe.cov = { if (it <= 6f) 0.99f else 0.9f }
        // Coverage 0.9 above 6° is not enough, while 0.99 at 6° is. The target and the returned
        // value both drop straight to 6 without easing, after a second probe.
        assertEquals(6f, lc.update(300, true, 12f, 10f, probe))
        assertEquals(2, lc.probes)
        // 0.96 keeps the current 6° but cannot enter it afresh.
        probe.cov = { if (it <= 3f) 1f else if (it <= 6f) 0.96f else 0.9f }
        assertEquals(6f, lc.update(400, true, 12f, 10f, probe))
        // Once reset drops the held 6°, the 0.96 coverage no longer qualifies, so the largest
        // fully covered lift, 3°, wins.
        lc.reset()
        lc.update(500, true, 12f, 10f, probe)
        assertEquals(3f to 3, lc.target to lc.probes)
        // When centralOk fails, the lift and target go to 0 whatever the coverage.
        probe.ok = false
        assertEquals(0f, lc.update(600, true, 12f, 10f, probe))
        assertEquals(0f, lc.target)
        // When the enable flag is false, the lift, the probe count and desired all become 0.
        assertEquals(0f to 0, lc.update(700, false, 12f, 10f, probe) to lc.probes)
        assertEquals(0f, lc.desired)
        // A third argument of 0.04 instead of 12 yields zero lift without running a single probe.
        assertEquals(0f to 0, lc.update(800, true, 0.04f, 10f, Probe({ 1f })) to lc.probes)
    }

    @Test fun pitchPoliciesInterpolateAndRespectTheTotalCap() {
        // 18° lies three sevenths of the way along a segment whose lift rises from 8 by 4. Values
        // past 60°, negative values and NaN all give 0.
        assertEquals(8f + 4f * 3f / 7f, PitchPolicy.liftDeg(18f), 1e-5f)
        assertEquals(listOf(0f, 6f, 2f, 0f, 0f, 0f), listOf(0f, 3f, 50f, 60f, -3f, Float.NaN).map(PitchPolicy::liftDeg))
        assertEquals(90f, PitchPolicy.pitchDeg(DOWN, floatArrayOf(0f, 1f, 0f)), 1e-4f)
        assertEquals(30f, PitchPolicy.pitchDeg(PerspPose.yawPose(0f, 0f, 0f, 0f), floatArrayOf(0f, 0.8660254f, 0.5f)), 1e-4f)
        // Results are rounded to four decimals before comparing. The curve rises to 15° by 3°,
        // holds to 15°, falls through 10, 5 and 2, and reaches 0 at 52°. NaN also gives 0.
        assertEquals(listOf(0f, 7.5f, 15f, 15f, 10f, 5f, 2f, 0f, 0f),
            listOf(-5f, -1f, 3f, 15f, 30f, 45f, 50f, 52f, Float.NaN).map { Math.round(TopDownPolicy.liftDeg(it) * 1e4f) / 1e4f })
    }

    @Test fun quatAnglesAndMatrixConversionCoverEveryBranch() {
        val h = sin(Math.PI / 4).toFloat()
        assertEquals(90f, Quat.angleDeg(0f, 0f, 0f, 1f, 0f, 0f, h, h), 1e-3f)
        // (0,0,0,−1) is the identity with its sign flipped, so the angle is 0, not 360.
        assertEquals(0f, Quat.angleDeg(0f, 0f, 0f, 1f, 0f, 0f, 0f, -1f), 0f)
        assertEquals(180f, Quat.angleDeg(0f, 0f, 0f, 1f, 1f, 0f, 0f, 0f), 1e-3f)
        val out = FloatArray(4)
        // 40° exercises the trace branch; 150° about each axis exercises the diagonal branches with w ≠ 0.
        for ((deg, axis) in listOf(40f to 1, 150f to 0, 150f to 1, 150f to 2, -150f to 2)) {
            val s = sin(deg * rad / 2).toFloat(); val c = cos(deg * rad / 2).toFloat()
            val q = FloatArray(4).also { it[axis] = s; it[3] = c }
            Quat.fromMatrix(mat(q[0], q[1], q[2], q[3]), out)
            // fromMatrix may return −q for the same rotation, so the result is flipped to match
            // the sign of w before comparing.
            val sign = if (out[3] * c < 0) -1f else 1f
            assertArrayEquals("$deg about $axis", q, out.map { it * sign }.toFloatArray(), 1e-5f)
        }
        // A 180° yaw has w = 0, so the whole quaternion sits in y and |y| must be 1.
        Quat.fromMatrix(PerspPose.yawPose(Math.PI.toFloat(), 0f, 0f, 0f), out)
        assertEquals(1f, kotlin.math.abs(out[1]), 1e-5f)
    }
}
