/*
 * Checks the timing models behind tempo and slow motion by feeding hand-made times in seconds or
 * nanoseconds, so each expected state can be traced from the inputs. The areas covered are compose
 * cadence, delay tracking with hold and catch-up, motion onset and burst detection, recording
 * rates and ring memory, output timestamps, frame difference and pose angles.
 */
package com.cydelor.lbf

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.cos
import kotlin.math.sin

private const val MS = 1_000_000L
/**
 * Feeds frames a..b at 30 fps, k/30 s each, as one render tick does: register, advance and, by
 * default, select.
 */
private fun TempoModel.frames(a: Int, b: Int, sel: Boolean = true) {
    for (k in a..b) { val t = k / 30.0; onFrame(t); advance(t); if (sel) select() }
}
/**
 * Builds a w×h luma image that is black on the left half and white on the right; flip swaps the
 * halves.
 */
internal fun halves(w: Int, h: Int, flip: Boolean) =
    ByteArray(w * h) { if ((it % w < w / 2) != flip) 0 else 255.toByte() }

class MotionTimingTest {
    @Test fun cadenceComposesOncePerSlotCountsMissesAndReanchors() {
        val c = Cadence()
        val t0 = 1_000 * MS
        assertFalse(c.isDuplicate(t0))
        val got = listOf(0L, 33, 67, 100, 300).map { c.tick(t0 + it * MS) }
        // Five ticks compose three times, and the 300 ms gap counts as two missed slots.
        assertEquals(listOf(true, false, true, false, true), got)
        assertEquals(2L, c.misses)
        assertEquals(5, c.ticks); assertEquals(3, c.refreshes)
        // A timestamp 3 ms after the last compose is a duplicate; one 4 ms after is not.
        assertTrue(c.isDuplicate(t0 + 303 * MS)); assertFalse(c.isDuplicate(t0 + 304 * MS))
        c.uniqueFps = 10f
        // At 10 unique fps the next tick composes, the one 50 ms later does not, and the one 90 ms
        // after it composes again.
        assertTrue(c.tick(t0 + 350 * MS))
        assertFalse(c.tick(t0 + 400 * MS))
        assertTrue(c.tick(t0 + 440 * MS))
        assertEquals(2L, c.misses)
        c.resetWindow()
        // resetWindow clears the tick and refresh counts but keeps the miss total.
        assertEquals(0, c.ticks); assertEquals(0, c.refreshes); assertEquals(2L, c.misses)
        c.uniqueFps = 30f
        assertTrue(c.natural)
        // At 30 fps the cadence is natural and composes on every tick, even 1 ms apart.
        assertTrue(c.tick(t0 + 441 * MS) && c.tick(t0 + 442 * MS))
    }

    @Test fun tempoWarmsUpHoldsOnOnsetAndCatchesUp() {
        val m = TempoModel()
        m.frames(0, 4)
        assertEquals(TempoModel.State.WARMUP, m.state)
        assertEquals(0L, m.lastSel)
        m.frames(5, 9)
        assertEquals(TempoModel.State.NORMAL, m.state)
        assertEquals(0.15, m.lag(0.3), 1e-9)
        // With the 0.15 s delay, at t = 0.3 the target is 0.15 s, between frames 4 and 5 (4.5 ×
        // 1/30), and frame 4 is taken.
        assertEquals(4L, m.lastSel)
        assertFalse(m.onset(0.3, m.tsOf(4)))
        // An onset at 0.29 s starts a hold, but one stamped at the selected frame's own time does
        // not.
        assertTrue(m.onset(0.3, 0.29))
        assertEquals(TempoModel.State.HOLD, m.state)
        m.frames(10, 16)
        // The hold freezes the selection on frame 4 and refuses further onsets.
        assertEquals(4L, m.lastSel)
        assertFalse(m.onset(16 / 30.0, 0.5))
        m.frames(17, 25)
        assertEquals(TempoModel.State.CATCH_UP, m.state)
        // Catch-up shrinks the lag by half a second per second from 0.4 s at t = 0.55. At t =
        // 25/30 that is 0.4 − 0.5 × 0.2833 ≈ 0.258 s.
        assertEquals(0.4 - 0.5 * (25 / 30.0 - 0.55), m.lag(25 / 30.0), 1e-9)
        m.frames(26, 32)
        assertEquals(TempoModel.State.NORMAL, m.state)
        assertEquals(0.15, m.lag(32 / 30.0), 1e-9)
        assertFalse(m.onset(32 / 30.0, 1.0))
        m.frames(33, 40)
        assertTrue(m.onset(40 / 30.0, 1.3))
        m.abortHold()
        assertEquals(TempoModel.State.CATCH_UP, m.state)
        // abortHold goes straight to catch-up; events counts the two accepted onsets.
        assertEquals(2, m.events)
        m.holdSec = 0.1
        m.frames(41, 80)
        assertFalse(m.onset(80 / 30.0, 2.6))
    }

    @Test fun tempoFollowsTargetChangesBothWays() {
        val m = TempoModel()
        m.frames(0, 9)
        m.targetDelay = 0.25
        m.frames(10, 15)
        // A longer target grows the lag by a quarter second per second. 0.2 s after the change at
        // t = 0.3, the lag is 0.15 + 0.05 = 0.20.
        assertEquals(0.15 + 0.25 * 0.2, m.lag(0.5), 1e-9)
        m.frames(16, 30)
        assertEquals(0.25, m.lag(1.0), 1e-9)
        m.targetDelay = 0.10
        m.frames(31, 32)
        // A shorter target goes through catch-up. Dropping 0.15 s at half a second per second
        // takes 0.3 s, about nine frames, so normal returns by frame 40.
        assertEquals(TempoModel.State.CATCH_UP, m.state)
        m.frames(33, 38)
        assertEquals(TempoModel.State.CATCH_UP, m.state)
        m.frames(39, 40)
        assertEquals(TempoModel.State.NORMAL, m.state)
        assertEquals(0.10, m.lag(40 / 30.0), 1e-9)
        val s = TempoModel(4)
        repeat(10) { s.onFrame(it / 30.0) }
        assertEquals(listOf(6L, 7L, 7L), listOf(0.0, 0.25, 0.1).map(s::selectAt))
    }

    @Test fun tempoRecoversFromGapsStaleSelectionAndBackwardTime() {
        val m = TempoModel()
        m.frames(0, 9)
        m.frames(10, 22, sel = false)
        assertEquals(TempoModel.State.NORMAL, m.state)
        m.frames(23, 23, sel = false)
        // Thirteen frames without a selection are tolerated; the fourteenth enters recovery.
        assertEquals(TempoModel.State.RECOVERY, m.state)
        val r = TempoModel()
        r.frames(0, 9)
        r.onFrame(0.65)
        // The jump from 0.3 to 0.65 s enters recovery at once. Recovery still selects at the 0.15
        // s lag and returns to normal by 0.9 s.
        assertEquals(TempoModel.State.RECOVERY, r.state)
        r.advance(0.65); r.select()
        assertEquals(0.15, r.lag(0.65), 1e-9)
        r.onFrame(0.75); r.advance(0.75); r.select()
        assertEquals(TempoModel.State.RECOVERY, r.state)
        r.onFrame(0.9); r.advance(0.9)
        assertEquals(TempoModel.State.NORMAL, r.state)
        assertEquals(0L, r.onFrame(0.5))
        assertEquals(TempoModel.State.WARMUP, r.state)
        // Time running backward restarts the model: onFrame returns 0, warm-up resumes and the
        // frame count starts again at 1.
        assertEquals(1, r.count)
    }

    @Test fun motionOnsetFiresOnAdaptiveThresholdAndRearmsAfterQuiet() {
        val m = MotionOnset()
        var t = 0.0
        // Samples arrive every 0.125 s; f returns feed's result, then steps the clock.
        fun f(s: Float, sup: Boolean = false) = m.feed(t, s, sup).also { t += 0.125 }
        repeat(8) { assertTrue(f(0.05f).isNaN()) }
        repeat(3) { assertTrue(f(0.055f).isNaN()) }
        // After eight samples at 0.05, values of 0.055 stay quiet. The run of 0.06 samples is
        // broken by the suppressed one.
        assertTrue(f(0.06f).isNaN()); assertTrue(f(0.06f).isNaN())
        assertTrue(f(0.06f, sup = true).isNaN())
        val first = t
        assertTrue(f(0.06f).isNaN()); assertTrue(f(0.06f).isNaN())
        // Three high samples in a row fire, and feed returns the time of the first of them, not
        // the third.
        assertEquals(first, f(0.06f), 0.0)
        repeat(3) { assertTrue(f(0.06f).isNaN()) }
        f(0.05f); f(0.06f); f(0.05f); f(0.05f)
        // After firing, brief dips don't rearm detection; it takes three quiet samples in a row.
        repeat(3) { assertTrue(f(0.06f).isNaN()) }
        f(0.05f); f(0.05f); f(0.05f)
        val again = t
        f(0.06f); f(0.06f)
        assertEquals(again, f(0.06f), 0.0)
        val low = MotionOnset()
        repeat(10) { low.feed(it * 0.1, 0.005f, false) }
        assertTrue((10..12).all { low.feed(it * 0.1, 0.0115f, false).isNaN() })
        // On a 0.005 baseline, 0.0115 never fires but 0.013 does, reporting its run's start at 1.3
        // s.
        assertEquals(1.3, (13..15).map { low.feed(it * 0.1, 0.013f, false) }.last(), 1e-9)
    }

    @Test fun slowBurstStartsSnapsToGridAndEndsByRestOrCap() {
        val b = SlowBurst(0.5)
        assertEquals(0.0, b.lag(3.0), 0.0)
        b.update(0.0, true); b.update(0.0625, true); b.update(0.09375, false)
        b.update(0.125, true); b.update(0.1875, true)
        // Two motion updates around a still one start nothing; three in a row, ending at 0.25 s,
        // start the burst.
        assertEquals(SlowBurst.State.IDLE, b.state)
        b.update(0.25, true)
        assertEquals(SlowBurst.State.BURST, b.state)
        assertEquals(0.375, b.sourceTime(0.55), 1e-12)
        b.update(0.5, false); b.update(0.75, true); b.update(1.0, false); b.update(1.375, false)
        assertEquals(SlowBurst.State.BURST, b.state)
        b.update(1.4375, false)
        // The burst survives the rest from 1.0 to 1.375 s and ends at 1.4375 s, counting one cut.
        assertEquals(SlowBurst.State.IDLE, b.state)
        assertEquals(1, b.cuts)
        b.update(2.0, false, force = true)
        assertEquals(0.0, b.lag(2.0), 0.0)
        b.update(5.75, true)
        assertEquals(SlowBurst.State.BURST, b.state)
        b.update(5.875, true)
        assertEquals(SlowBurst.State.IDLE, b.state)
        // Motion at 5.875 s ends the burst begun at 5.75 s, which counts as a skip, not a cut.
        assertEquals(1, b.skips)
        b.update(6.0, false, force = true); b.update(9.5, false); b.update(10.0, false)
        assertEquals(2, b.cuts); assertEquals(1, b.skips)
        b.update(11.0, false, force = true); b.abort()
        assertEquals(SlowBurst.State.IDLE, b.state)
        // abort returns to idle without adding a cut or a skip.
        assertEquals(2, b.cuts); assertEquals(1, b.skips)
    }

    @Test fun slowMotionRatesRingsAndCaps() {
        assertEquals(2f, SlowMotion.exportSpeed(0f, 2f), 0f)
        assertEquals(16f, SlowMotion.recordFps(0.5f), 0f)
        assertEquals(30f, SlowMotion.recordFps(0.25f), 0f)
        assertEquals(8f, SlowMotion.recordFps(0f), 0f)
        assertEquals(2.5, SlowMotion.sourceTime(1.0, 0.75, 2.0), 0.0)
        // Ring slots follow the memory budget measured in 720×1280 frames, with at least 8 and at
        // most 40.
        assertEquals(20, SlowMotion.ringSlots(SlowMotion.BYTES_720x1280 * 20, 720, 1280))
        assertEquals(8, SlowMotion.ringSlots(1L, 720, 1280))
        assertEquals(40, SlowMotion.ringSlots(Long.MAX_VALUE / 2, 40000, 40000))
        assertEquals(34, SlowMotion.slotsFor(0.5, Long.MAX_VALUE / 2, 720, 1280))
        // At factor 0.5, slotsFor tops out at 34 with ample memory and falls to 10 when memory
        // holds only ten frames.
        assertEquals(10, SlowMotion.slotsFor(0.5, SlowMotion.BYTES_720x1280 * 10, 720, 1280))
        assertEquals(0.5, SlowMotion.delayCap(10, 0.5), 1e-12)
        assertEquals(2.0, SlowMotion.delayCap(40, 0.75), 0.0)
    }

    @Test fun speedMapCompressesWithoutDriftAndLabels() {
        assertEquals(0L, SpeedMap.outUs(5_000, 5_000, 3f))
        assertEquals(67L, SpeedMap.outUs(5_200, 5_000, 3f))
        assertEquals(6667L, SpeedMap.expectedMs(10_000, 1.5f))
        // outUs divides elapsed source time by the speed and rounds: 200 µs at 3x is 66.7, so 67.
        // 10 s at 1.5x is 6667 ms, and the tolerance accepts 200 ms off but not 201.
        assertTrue(SpeedMap.withinTolerance(6467, 10_000, 1.5f))
        assertFalse(SpeedMap.withinTolerance(6868, 10_000, 1.5f))
        assertEquals(listOf("3x", "1.5x", "1.25x"), listOf(3f, 1.5f, 1.25f).map(SpeedMap::label))
    }

    @Test fun frameDiffWeighsEdgesAndIgnoresGlobalShift() {
        assertEquals(FrameDiff.CENTRE_WEIGHT, FrameDiff.weight(7, 5, 10, 10), 0f)
        // On a 10-wide image, column 7 still gets the centre weight and column 8 gets the full
        // weight of 1.
        assertEquals(1f, FrameDiff.weight(8, 5, 10, 10), 0f)
        val a = ByteArray(100) { (it + 50).toByte() }
        // Adding 20 to every pixel scores 0, so a global brightness shift is ignored; mismatched
        // sizes also score 0.
        assertEquals(0f, FrameDiff.score(a, ByteArray(100) { (it + 70).toByte() }, 10, 10), 1e-6f)
        assertEquals(0f, FrameDiff.score(a, ByteArray(99), 10, 10), 0f)
        // Swapping the black and white halves scores the maximum of 1.
        assertEquals(1f, FrameDiff.score(halves(10, 10, false), halves(10, 10, true), 10, 10), 1e-5f)
        val flat = ByteArray(100) { 100 }
        fun poke(i: Int) = FrameDiff.score(flat, flat.copyOf().also { it[i] = -56 }, 10, 10)
        // One changed pixel in the corner scores over ten times the same change near the centre.
        assertTrue(poke(0) > 10 * poke(55))
    }

    @Test fun poseMathMeasuresDirectionInLockedFrame() {
        val s = sin(Math.PI / 6).toFloat(); val c = cos(Math.PI / 6).toFloat()
        val ry = floatArrayOf(0f, 0f, -1f, 0f, 1f, 0f, 1f, 0f, 0f)
        val id = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
        assertArrayEquals(floatArrayOf(0f, 0f, 0f), PoseMath.relative(ry, ry), 1e-4f)
        // From an identity lock, a 30° turn reads 30 on the first axis and 0 on the second, with a
        // total angle of 30.
        assertArrayEquals(floatArrayOf(30f, 0f, 30f), PoseMath.relative(id, floatArrayOf(c, 0f, -s, 0f, 1f, 0f, s, 0f, c)), 1e-3f)
        val cur = floatArrayOf(0f, -s, -c, 0f, c, -s, 1f, 0f, 0f)
        // Measured against a rotated lock, the same size of turn lands on the second axis instead.
        assertArrayEquals(floatArrayOf(0f, 30f, 30f), PoseMath.relative(ry, cur), 1e-3f)
    }
}
