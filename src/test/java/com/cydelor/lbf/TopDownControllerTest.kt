/*
 * Drives TopDownController through its state machine with synthetic TdSamples 100 ms apart. A view
 * must be still and eligible for 1500 ms to become READY, and a tap commits it to ACTIVE. Turning,
 * moving or losing eligibility yields to REACQUIRING, and the next still window recommits.
 * generation rises on each yield and is used to ignore samples from older generations. Support,
 * engine and tracking changes reset the flow.
 */
package com.cydelor.lbf

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.cos
import kotlin.math.sin

class TopDownControllerTest {
    private val c = TopDownController()
    private var readies = 0

    /**
     * Builds a pure-yaw quaternion from half the angle and converts ms to ns. gen defaults to the
     * current generation, so samples count unless a test passes an older one.
     */
    private fun at(ms: Long, yawDeg: Float = 0f, depth: Float = 0.8f, gen: Int = c.generation, px: Float = 0f, tracking: Boolean = true) {
        val h = Math.toRadians(yawDeg / 2.0)
        c.update(TdSample(ms * 1_000_000L, 0f, sin(h).toFloat(), 0f, cos(h).toFloat(), px, 0f, 0f, tracking, 10f, depth, 0.8f, gen))
    }
    private fun run(from: Long, to: Long, yawDeg: Float = 0f, depth: Float = 0.8f) { for (ms in from..to step 100) at(ms, yawDeg, depth) }
    /**
     * Installs the first-ready counter before enabling the engine, so the READY transition is
     * seen.
     */
    private fun start() { c.onFirstReady = { readies++ }; c.setEngine(true) }

    @Test fun stillEligibleViewBecomesReadyAndTapsCommitOrCancel() {
        start()
        assertEquals(TdState.SCANNING, c.state)
        assertFalse(c.tap())
        run(0, 1400)
        assertEquals(TdState.STABILIZING, c.state)
        // After 1400 of the required 1500 still ms, progress is 1400/1500.
        assertEquals(1400f / 1500f, c.progress, 1e-6f)
        at(1500)
        assertEquals(TdState.READY to 1, c.state to readies)
        assertTrue(c.tap())
        // Committing bumps generation to 1 and issues anchor serial 1.
        assertEquals(listOf(TdState.ACTIVE, 1, 1), listOf(c.state, c.generation, c.anchorSerial))
        assertTrue(c.applyView)
        run(1600, 2000)
        assertEquals(TdState.ACTIVE, c.state)
        assertTrue(c.tap())
        // A tap while ACTIVE releases back to READY, bumps generation to 2, clears requested and
        // fires onFirstReady again.
        assertEquals(listOf(TdState.READY, 2, false, 2), listOf(c.state, c.generation, c.requested, readies))
        c.cancel()
        assertEquals(2, c.generation)
    }

    @Test fun turningOrMovingYieldsAndTheNextStillWindowRecommits() {
        start(); run(0, 1500); c.tap()
        at(1600, 2.5f)
        // 2.5° turned in 100 ms is 25 °/s, enough to yield.
        assertEquals(25f, c.speedDps, 0.01f)
        assertEquals(TdState.REACQUIRING to 2, c.state to c.generation)
        assertTrue(c.requested)
        run(1700, 3100, 2.5f)
        assertEquals(TdState.REACQUIRING, c.state)
        at(3200, 2.5f)
        // Still again from 1700 to 3200 ms, 1500 ms in all, it recommits, counting a recenter and
        // a new anchor serial.
        assertEquals(listOf(TdState.ACTIVE, 1, 2), listOf(c.state, c.recenters, c.anchorSerial))
        // A 4 cm shift is enough movement to yield again.
        at(3300, 2.5f, px = 0.04f)
        assertEquals(TdState.REACQUIRING to 3, c.state to c.generation)
    }

    @Test fun eligibilityLatchHasHysteresisAGraceAndIgnoresOldGenerations() {
        start()
        // Stillness at depth 0.65 is not enough to become eligible. Once READY, 0.65 is tolerated.
        run(0, 1500, depth = 0.65f)
        assertEquals(TdState.STABILIZING, c.state)
        at(1600)
        assertEquals(TdState.READY, c.state)
        at(1700, depth = 0.65f)
        assertEquals(TdState.READY, c.state)
        c.tap()
        // The gen 0 sample is ignored, so the bad-depth grace starts at 1900. At 2149 it is 249 ms
        // old and still ACTIVE; at 2150, 250 ms, it yields.
        at(1800, depth = 0.3f, gen = 0)
        at(1900, depth = 0.3f)
        at(2149, depth = 0.3f)
        assertEquals(TdState.ACTIVE to 1, c.state to c.generation)
        at(2150, depth = 0.3f)
        assertEquals(TdState.REACQUIRING to 2, c.state to c.generation)
        // Good depth right after the yield recommits at once, counting one recenter.
        at(2200)
        assertEquals(TdState.ACTIVE to 1, c.state to c.recenters)
    }

    @Test fun supportLossEngineTogglesTrackingLossAndReorderingReset() {
        start(); run(0, 1500)
        c.setSupport(false, "no depth")
        assertEquals(TdState.UNSUPPORTED, c.state)
        assertFalse(c.tap())
        // debugLine ends with the unsupported reason.
        assertTrue(c.debugLine().endsWith(" reason=no depth"))
        c.setSupport(true)
        assertEquals(TdState.SCANNING, c.state)
        // The out-of-order 1500 ms sample is ignored, so stable time stays at 1600.
        at(1600); at(1500)
        assertEquals(1600L, c.stableMsNow)
        at(1700, tracking = false)
        assertEquals(TdState.SCANNING, c.state)
        c.setEngine(false)
        assertEquals(TdState.OFF, c.state)
        // Re-enabling the engine restarts stability from zero.
        c.setEngine(true); at(1800)
        assertEquals(TdState.STABILIZING to 0L, c.state to c.stableMsNow)
    }

    @Test fun yprReadsPitchRollAndYaw() {
        val s = sin(Math.toRadians(15.0)).toFloat(); val k = cos(Math.toRadians(15.0)).toFloat()
        // The x component maps to element 0, z to element 1, and y to element 2, each read as a
        // 30° angle.
        assertArrayEquals(floatArrayOf(30f, 0f, 0f), TopDownController.ypr(s, 0f, 0f, k), 1e-4f)
        assertArrayEquals(floatArrayOf(0f, 30f, 0f), TopDownController.ypr(0f, 0f, s, k), 1e-4f)
        assertArrayEquals(floatArrayOf(0f, 0f, 30f), TopDownController.ypr(0f, s, 0f, k), 1e-4f)
        // An unnormalised quaternion with equal magnitudes in x and w still gives exactly −90.
        assertEquals(-90f, TopDownController.ypr(-0.8f, 0f, 0f, 0.8f)[0])
    }
}
