/*
 * Tests SurfaceCache: when a new viewpoint is worth inserting, how slots are ranked for a query
 * pose, and how a new session epoch from the global FrameMetaBox empties the cache.
 */
package com.cydelor.lbf

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SurfaceCacheTest {
    private val deg = (Math.PI / 180).toFloat()
    private fun pose(yawDeg: Float, x: Float) = PerspPose.yawPose(yawDeg * deg, x, 0f, 0f)
    /**
     * Inserts at sec seconds in nanoseconds, with frame id sec and fixed intrinsics.
     */
    private fun SurfaceCache.put(sec: Int, c2w: FloatArray) = insert(sec * 1_000_000_000L, c2w, sec.toLong(), 500f, 500f, 240f, 320f)

    @Test fun insertNeedsANewViewpointBeyond5cmOr3Degrees() {
        val c = SurfaceCache()
        c.put(1, pose(0f, 0f))
        val now = 2_000_000_000L
        // 2° of yaw and 4 cm of travel both fall under the 3° and 5 cm thresholds, so nothing is
        // inserted.
        assertFalse(c.shouldInsert(now, pose(2f, 0.04f), 2L, 0f))
        assertTrue(c.shouldInsert(now, pose(0f, 0.06f), 2L, 0f))
        assertTrue(c.shouldInsert(now, pose(3.5f, 0f), 2L, 0f))
    }

    @Test fun orderRanksTheSlotClosestInAngleAndPlaceFirst() {
        val c = SurfaceCache()
        val far = c.put(1, pose(40f, 0f))
        val turned = c.put(2, pose(10f, 0f))
        val moved = c.put(3, pose(0f, 0.6f))
        for (i in listOf(far, turned, moved)) c.applyStats(i, 0.5f, 1f, 0f)
        // order fills out with slot indices, best first, and returns how many it wrote.
        val out = IntArray(c.maxSlots)
        // Costs at 3 s: far 0.67 + 2.0, turned 0.33 + 0.5, moved 0 + 2.0.
        assertEquals(3, c.order(3_000_000_000L, pose(0f, 0f), out))
        assertEquals(listOf(turned, moved, far), out.take(3))
    }

    @Test fun newSessionEpochDropsTheFrameAndClearsTheCache() {
        val c = SurfaceCache()
        // FrameMetaBox is process-wide state. reset clears latest and moves to a new epoch, and
        // the next beginFrame with that epoch empties the cache.
        FrameMetaBox.latest = FrameMeta(1L, FrameMetaBox.epoch, 480, 640, 500f, 500f, 240f, 320f, pose(0f, 0f),
            floatArrayOf(0f, 1f, 0f), true, true, 10f, 1L)
        assertTrue(c.beginFrame(FrameMetaBox.latest!!.sessionEpoch, true))
        c.put(1, pose(0f, 0f))
        FrameMetaBox.reset()
        assertNull(FrameMetaBox.latest)
        assertTrue(c.beginFrame(FrameMetaBox.epoch, true))
        assertEquals(0, c.count)
    }
}
