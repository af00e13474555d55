/*
 * Plain JUnit tests of SurfaceCache and the rules around it: slot insertion, expiry, replacement,
 * observation pacing and agreement timing, CacheBudget sizes, CacheMotion and Agreement
 * thresholds, MeshGrid vertices and indices, QualityLadder and QualityController tier changes, and
 * ArConfigPick and ArFraming. Cache times are nanoseconds built from milliseconds, while the
 * ladder and controller take plain milliseconds.
 */
package com.cydelor.lbf

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CacheQualityTest {
    private val half = (Math.PI / 2).toFloat()
    private fun pose(x: Float) = PerspPose.yawPose(0f, x, 0f, 0f)
    /**
     * Inserts at ms milliseconds, reusing ms as the depth frame number, with the pose moved to x
     * along world X; returns the slot index.
     */
    private fun SurfaceCache.put(ms: Long, x: Float = 0f, frac: Float = 0f) =
        insert(ms * 1_000_000L, pose(x), ms, 500f, 500f, 240f, 320f, frac)
    private val Long.ns get() = this * 1_000_000L

    @Test fun insertNeedsFreshDepthSpacingAndNoMotionSuppression() {
        val c = SurfaceCache()
        assertFalse(c.shouldInsert(1000L.ns, pose(0f), 0L, 0f))
        assertTrue(c.shouldInsert(1000L.ns, pose(0f), 5L, 0f))
        c.insert(1000L.ns, pose(0f), 5L, 500f, 500f, 240f, 320f, 0.7f)
        assertEquals(0.7f, c.getLastKeyValidFrac())
        // After the insert at 1000 ms on frame 5, the same frame is refused, frame 6 at 1300 ms is
        // too soon, and at 2000 ms the last argument must reach 0.1.
        assertFalse(c.shouldInsert(2000L.ns, pose(0f), 5L, 1f))
        assertFalse(c.shouldInsert(1300L.ns, pose(0f), 6L, 1f))
        assertTrue(c.shouldInsert(2000L.ns, pose(0f), 6L, 0.1f))
        assertFalse(c.shouldInsert(2000L.ns, pose(0f), 6L, 0.09f))
        // Motion values that meet the suppression rule refuse even a moved pose; expiry at 4001 ms
        // empties the cache and lifts the suppression.
        c.applyMotion(0.24f, 0.07f, 8)
        assertFalse(c.shouldInsert(2000L.ns, pose(1f), 6L, 1f))
        c.expire(2000L.ns, pose(0f), null)
        assertTrue(c.suppressed)
        c.expire(4001L.ns, pose(0f), null)
        assertEquals(0 to false, c.count to c.suppressed)
    }

    @Test fun expireDropsFutureAndDistantSlotsAroundTheWorldPivot() {
        val c = SurfaceCache()
        c.put(2000); c.put(2100, 2f); c.put(2200, 0.5f); c.put(3000)
        // Camera at x=1 facing -X: a pivot 2 m ahead lies at world x=-1.
        c.expire(2500L.ns, PerspPose.yawPose(half, 1f, 0f, 0f), floatArrayOf(0f, 0f, -2f))
        // The pivot sits at x = −1, so slots at x = 0 and 0.5 stay. The slot at x = 2 is 3 m away
        // and the one stamped 3000 ms is later than the 2500 ms clock, so both are evicted.
        assertEquals(listOf(true, false, true, false), c.slots.take(4).map { it.used })
        assertEquals(2, c.evictions)
    }

    @Test fun fullCacheReplacesTheWeakestDeadSlotElseTheOldest() {
        val c = SurfaceCache(3)
        c.put(1); c.put(2); c.put(3)
        listOf(0.9f, 0.4f, 0.2f).forEachIndexed { i, a -> c.applyStats(i, 0.5f, a, 0f) }
        // With the cache full, slots 2, 1 and 0 are overwritten in that order, lowest third
        // argument first, and each replacement counts as an eviction.
        assertEquals(listOf(2, 1, 0), listOf(c.put(4), c.put(5), c.put(6)))
        assertEquals(3, c.evictions)
    }

    @Test fun observationsPaceSlotsAndLowAliveEvictsAfterTwo() {
        val c = SurfaceCache()
        val i = c.put(1000); val j = c.put(1500)
        assertFalse(c.canObserve(i, 1050L.ns))
        assertTrue(c.canObserve(i, 1100L.ns))
        c.applyStats(i, 0.02f, 0.04f, 0f)
        c.applyStats(j, 0.005f, 1f, 0f)
        assertEquals(2 to 1, c.count to c.getEligibleCount())
        // Only one of the two slots is eligible, and 0.0125 is the average of the second arguments
        // 0.02 and 0.005.
        assertEquals(0.0125f, c.getMeanConfirmed(), 1e-6f)
        c.observed(i, 1100L.ns)
        assertFalse(c.canObserve(i, 1150L.ns))
        c.applyStats(i, 0.02f, 0.04f, 0f)
        assertEquals(1 to 0, c.count to c.getEligibleCount())
        assertFalse(c.canObserve(i, 5000L.ns))
    }

    @Test fun agreementIsDueOnceFreshDepthAndTenHertzAllow() {
        val c = SurfaceCache()
        assertFalse(c.agreementDue(0L, 0L))
        assertTrue(c.agreementDue(5L, 0L))
        c.markAgreement(5L, 1000L.ns)
        assertFalse(c.agreementDue(5L, 2000L.ns))
        assertFalse(c.agreementDue(6L, 1099L.ns))
        assertTrue(c.agreementDue(6L, 1100L.ns))
        c.clear()
        assertTrue(c.agreementDue(5L, 0L))
    }

    @Test fun budgetMotionAndAgreementRules() {
        val d = IntArray(2)
        CacheBudget.keyDims(1920, 1080, d); assertArrayEquals(intArrayOf(256, 144), d)
        CacheBudget.keyDims(1080, 1920, d); assertArrayEquals(intArrayOf(144, 256), d)
        CacheBudget.keyDims(10000, 10, d); assertArrayEquals(intArrayOf(256, 2), d)
        // A slot costs 12 bytes per key pixel plus 256, so 256×144 costs 442,624 bytes; the total
        // adds 16 bytes per pixel of the second size, plus 2048.
        assertEquals(256L * 144 * 12 + 256, CacheBudget.slotBytes(256, 144))
        assertEquals(160L * 120 * 16 + 2048 + 2 * CacheBudget.slotBytes(256, 144), CacheBudget.totalBytes(2, 256, 144, 160, 120))
        assertEquals(listOf(8, 3, 0), listOf(160 to 120, 2000 to 1000, 3000 to 1000).map { (w, h) -> CacheBudget.maxSlots(256, 144, w, h) })
        assertTrue(CacheMotion.suppressed(0.24f, 0.061f, 8))
        assertFalse(CacheMotion.suppressed(0.23f, 0.2f, 8))
        assertFalse(CacheMotion.suppressed(0.24f, 0.06f, 8))
        assertFalse(CacheMotion.suppressed(1f, 1f, 0))
        assertEquals(listOf(0.05f, 0.1f, 0.207f), listOf(0.5f, 2f, 3f).map { Math.round(Agreement.tolerance(it) * 1e5f) / 1e5f })
        // For a key depth of 2, z = 2.15 violates, 1.85 is occluded and 2.05 agrees; a 0.05 key, z
        // = 0 or a NaN key gives NONE.
        assertEquals(listOf(Agreement.VIOLATE, Agreement.OCCLUDED, Agreement.AGREE, Agreement.NONE, Agreement.NONE, Agreement.NONE),
            listOf(2f to 2.15f, 2f to 1.85f, 2f to 2.05f, 0.05f to 1f, 2f to 0f, Float.NaN to 1f).map { (k, z) -> Agreement.classify(k, z) })
    }

    @Test fun meshGridKeepsAspectAndSharesTheCellDiagonal() {
        val d = IntArray(2)
        MeshGrid.dims(128, 4000, 3000, d); assertArrayEquals(intArrayOf(128, 96), d)
        MeshGrid.dims(128, 3000, 4000, d); assertArrayEquals(intArrayOf(96, 128), d)
        MeshGrid.dims(1, 100, 1, d); assertArrayEquals(intArrayOf(2, 2), d)
        // A 3×2 vertex grid has two cells, each split into two triangles: along vertices 1–3 in
        // the first cell and 2–4 in the second. A 128×96 grid gives 127 × 95 × 6 = 72390 indices.
        assertArrayEquals(shortArrayOf(0, 1, 3, 1, 4, 3, 1, 2, 4, 2, 5, 4), MeshGrid.indices(3, 2))
        assertEquals(72390, MeshGrid.indices(128, 96).size)
    }

    @Test fun ladderDropsOnSlowFramesAndClimbsAfterCooldownWithHeadroom() {
        val l = QualityLadder()
        repeat(11) { l.record(10f) }
        assertFalse(l.tick(100, false))
        l.record(10f)
        // Eleven 10 ms samples are not enough; the twelfth lets the tick at 200 ms drop one level,
        // to grid 96 at Q2.
        assertTrue(l.tick(200, false))
        assertEquals(listOf(1, 96, Quality.Q2), listOf(l.level, l.grid, l.quality))
        repeat(12) { l.record(5f) }
        assertFalse(l.tick(4200, false))
        repeat(32) { l.record(4f) }
        assertTrue(l.tick(4300, false))
        assertEquals(0, l.level)
        // A tick with true drops straight to level 3 (Q1, no mesh); the next climb waits until
        // 9100 ms and brings grid 64.
        assertTrue(l.tick(5000, true))
        assertFalse(l.tick(5100, true))
        assertEquals(listOf(3, Quality.Q1, false), listOf(l.level, l.quality, l.meshOn))
        assertFalse(l.tick(9099, false))
        assertTrue(l.tick(9100, false))
        assertEquals(64, l.grid)
        val w = QualityLadder(budgetMs = 100f)
        for (i in 1..12) w.record(i.toFloat())
        w.tick(0, false); assertEquals(12f, w.p95)
        for (i in 13..40) w.record(i.toFloat())
        w.tick(0, false); assertEquals(39f, w.p95)
    }

    @Test fun cacheRungSitsAboveTheMeshLevels() {
        val l = QualityLadder()
        l.setCache(true)
        assertEquals(listOf(true, Quality.Q3, 128), listOf(l.cacheOn, l.quality, l.grid))
        for (t in listOf(0L, 1L)) { repeat(12) { l.record(10f) }; l.tick(t, false) }
        // With the cache on there is one more level on top, so two drops reach level 2 at grid 96;
        // turning the cache off reports that same state as level 1.
        assertEquals(2 to 96, l.level to l.grid)
        l.setCache(false)
        assertEquals(listOf(1, 96, Quality.Q2, false), listOf(l.level, l.grid, l.quality, l.cacheOn))
        l.setCache(true)
        assertEquals(0, l.level)
        l.tick(2, true); l.setCache(false)
        assertEquals(3 to Quality.Q1, l.level to l.quality)
    }

    @Test fun controllerDropsAtOnceAndClimbsAfterAnUnbrokenHold() {
        val q = QualityController()
        assertEquals(Quality.Q1, q.wanted(true, true, true, 2))
        assertEquals(listOf(Quality.Q0, Quality.Q0, Quality.Q0),
            listOf(q.wanted(true, true, true, 3), q.wanted(false, true, true, 0), q.wanted(true, true, false, 0)))
        val ok = { t: Long -> q.update(t, true, true, true, 0) }
        // Q1 needs 3000 ms of good input. A count of 3 drops the tier at once at 3100 ms. The
        // break at 5000 ms restarts the hold from 6000 ms, so Q1 returns at 9000 ms.
        assertEquals(listOf(Quality.Q0, Quality.Q0, Quality.Q1), listOf(ok(0), ok(2999), ok(3000)))
        assertEquals(Quality.Q0, q.update(3100, true, true, true, 3))
        ok(4000)
        q.update(5000, true, false, true, 0)
        assertEquals(listOf(Quality.Q0, Quality.Q0, Quality.Q1), listOf(ok(6000), ok(8999), ok(9000)))
        q.reset()
        assertEquals(Quality.Q0, q.tier)
    }

    @Test fun arConfigAndFramingPickSizesAndRotateIntrinsics() {
        // For a target of 1600, 1920 wins the equal 320 gap against 1280 in either order; 1280 is
        // nearest to 1300, and an empty list gives −1.
        assertEquals(listOf(1, 2, 0, -1), listOf(intArrayOf(1280, 1920) to 1600, intArrayOf(640, 1920, 1280) to 1300,
            intArrayOf(1920, 1280) to 1600, IntArray(0) to 1600).map { (s, t) -> ArConfigPick.index(s, t) })
        assertArrayEquals(floatArrayOf(500f, 510f, 100f, 280f),
            ArFraming.intrinsicsInOutput(500f, 510f, 100f, 200f, 101f, 200f, 100f, 201f, 480f), 1e-4f)
        // Here the focal lengths come back swapped and doubled: 500 and 510 become 1020 and 1000.
        assertArrayEquals(floatArrayOf(1020f, 1000f, 30f, 470f),
            ArFraming.intrinsicsInOutput(500f, 510f, 30f, 10f, 30f, 12f, 28f, 10f, 480f), 1e-4f)
    }
}
