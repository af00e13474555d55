/*
 * Keeps a fixed array of keyframe slots, each holding a camera-to-world pose, intrinsics,
 * timestamps and agreement fractions, and decides when slots are added, ranked and dropped. Per
 * frame, beginFrame clears everything on a new epoch or lost tracking, expire drops stale or
 * distant slots, and shouldInsert gates insert. Agreement passes are paced globally by
 * agreementDue and markAgreement and per slot by canObserve and observed, with applyStats writing
 * results back. The suppressed flag from applyMotion blocks insertion until clear runs or expire
 * empties the cache.
 */
package com.cydelor.lbf

/**
 * Keyframe cache and its state machine: slot metadata, insertion decisions, ordering,
 * agreement scheduling, expiry and suppression.
 */
class SurfaceCache(val maxSlots: Int = 8) {
    val slots = Array(maxSlots) { KeyframeSlot() }

    /**
     * Starts at Int.MIN_VALUE so the first beginFrame call with any other epoch value clears the
     * cache.
     */
    private var epoch = Int.MIN_VALUE
    /**
     * Half of Long.MIN_VALUE so nowNs - lastInsertNs cannot overflow for ordinary timestamps, and
     * the 400 ms spacing check passes right after a reset.
     */
    private var lastInsertNs = Long.MIN_VALUE / 2
    private var lastInsertDepthTs = 0L
    /**
     * Pose of the most recent insertion that shouldInsert compares candidates against; it is
     * meaningful only while haveLastKey is true.
     */
    private val lastKeyC2w = FloatArray(16)
    private var haveLastKey = false
    private var lastKeyFrac = 0f
    /**
     * Set only by applyMotion. While it is true, shouldInsert always refuses; it is reset by
     * clear, or by expire once no used slot remains.
     */
    var suppressed = false
        private set
    /** valid-depth fraction of the most recent insertion */
    fun getLastKeyValidFrac(): Float = lastKeyFrac

    // Agreement measurement clock.
    private var lastAgreeDepthTs = 0L
    /**
     * Same overflow-safe sentinel as lastInsertNs, so the first agreement after a reset is due at
     * once.
     */
    private var lastAgreeNs = Long.MIN_VALUE / 2

    // Diagnostics.
    var insertions = 0
        private set
    var evictions = 0
        private set

    /**
     * Scans every slot on each read rather than keeping a running tally.
     */
    val count: Int get() = slots.count { it.used }

    /** A slot may feed spending only once it is at least 1 % confirmed. */
    fun eligible(i: Int): Boolean = slots[i].used && slots[i].confirmedFrac >= CacheConst.MIN_CONFIRMED

    /**
     * Because insert resets confirmedFrac to 0, a fresh slot counts here only after applyStats
     * reports a confirmed fraction of at least 0.01.
     */
    fun getEligibleCount(): Int {
        var n = 0
        for (i in slots.indices) if (eligible(i)) n++
        return n
    }

    /** mean agreement-confirmed fraction across used slots */
    fun getMeanConfirmed(): Float {
        var s = 0f; var n = 0
        for (k in slots) if (k.used) { s += k.confirmedFrac; n++ }
        // Returns 0 instead of dividing by zero when no slot is used.
        return if (n == 0) 0f else s / n
    }

    /** release all slots and reset the insertion and agreement clocks */
    fun clear() {
        for (s in slots) s.used = false
        haveLastKey = false
        lastInsertNs = Long.MIN_VALUE / 2
        lastInsertDepthTs = 0L
        lastAgreeDepthTs = 0L
        lastAgreeNs = Long.MIN_VALUE / 2
        lastKeyFrac = 0f
        suppressed = false
    }

    /** Per-frame gate: epoch reset + tracking gate. Returns active. */
    fun beginFrame(sessionEpoch: Int, tracking: Boolean): Boolean {
        if (sessionEpoch != epoch) { epoch = sessionEpoch; clear() }
        // Losing tracking wipes every slot, so no keyframe survives a tracking gap.
        if (!tracking) { clear(); return false }
        return true
    }

    /** Expiry rules: age > ttl, timestamp in the future, or pivot beyond 2.5 m. */
    fun expire(nowNs: Long, curC2w: FloatArray, pivotCam: FloatArray?, ttlMs: Long = CacheConst.TTL_MS) {
        val px: Float
        val py: Float
        val pz: Float
        if (pivotCam != null) {
            // Moves the camera-space pivot into world space with curC2w, read as a column-major
            // 4x4 whose translation sits in elements 12 to 14.
            px = curC2w[0] * pivotCam[0] + curC2w[4] * pivotCam[1] + curC2w[8] * pivotCam[2] + curC2w[12]
            py = curC2w[1] * pivotCam[0] + curC2w[5] * pivotCam[1] + curC2w[9] * pivotCam[2] + curC2w[13]
            pz = curC2w[2] * pivotCam[0] + curC2w[6] * pivotCam[1] + curC2w[10] * pivotCam[2] + curC2w[14]
        } else { px = 0f; py = 0f; pz = 0f }
        for (s in slots) {
            if (!s.used) continue
            // Example with ttlMs 3000: a slot stamped at 1.0 s is gone at 4.5 s, since 3.5e9 ns
            // exceeds 3e9 ns. A stamp later than nowNs also counts as gone.
            var gone = nowNs - s.tsNs > ttlMs * 1_000_000L || nowNs < s.tsNs
            if (!gone && pivotCam != null) {
                val dx = s.c2w[12] - px; val dy = s.c2w[13] - py; val dz = s.c2w[14] - pz
                // Measures from the slot's camera position to the world pivot, comparing squared
                // lengths to avoid a square root.
                if (dx * dx + dy * dy + dz * dz > CacheConst.RADIUS_M * CacheConst.RADIUS_M) gone = true
            }
            if (gone) { s.used = false; evictions++ }
        }
        if (count == 0) suppressed = false
    }

    /**
     * Insertion acceptance: a NEW depth sample past min spacing (>=400 ms) AND a new
     * viewpoint (>=5 cm translation / >=3 deg / coverage gain >=10 %).
     */
    fun shouldInsert(nowNs: Long, c2w: FloatArray, depthTsNs: Long, coverageGain: Float): Boolean {
        if (suppressed) return false
        // A sample whose depth timestamp matches the last insertion is refused, so each keyframe
        // needs a fresh depth sample.
        if (depthTsNs == 0L || depthTsNs == lastInsertDepthTs) return false
        if (nowNs - lastInsertNs < 400_000_000L) return false
        // The first insertion after a reset needs only fresh depth and the time spacing.
        if (!haveLastKey) return true
        return CachePose.distance(c2w, lastKeyC2w) >= CacheConst.MOVE_M ||
                CachePose.rotationDeg(c2w, lastKeyC2w) >= CacheConst.ROT_DEG ||
                coverageGain >= CacheConst.COVERAGE_GAIN
    }

    /**
     * Commit an insertion. A free slot always wins when one exists; else evict the slot
     * with the lowest alive fraction below 50 %, else the oldest.
     */
    fun insert(nowNs: Long, c2w: FloatArray, depthTsNs: Long,
               fx: Float, fy: Float, cx: Float, cy: Float, validFrac: Float = 0f): Int {
        // free slot first
        var idx = -1
        for (i in slots.indices) if (!slots[i].used) { idx = i; break }
        if (idx < 0) {
            var dead = -1
            var oldest = 0
            for (i in slots.indices) {
                // Example: alive fractions 0.4, 0.2 and 0.9 pick the slot at 0.2. When no slot is
                // under 0.5, the slot with the smallest tsNs is replaced.
                if (slots[i].aliveFrac < 0.5f && (dead < 0 || slots[i].aliveFrac < slots[dead].aliveFrac)) dead = i
                if (slots[i].tsNs < slots[oldest].tsNs) oldest = i
            }
            idx = if (dead >= 0) dead else oldest
            // Counted as an eviction even though the slot is refilled at once.
            evictions++
        }
        val s = slots[idx]
        s.used = true
        s.tsNs = nowNs
        s.lastObsNs = nowNs
        s.depthTsNs = depthTsNs
        s.obs = 1
        System.arraycopy(c2w, 0, s.c2w, 0, 16)
        s.fx = fx; s.fy = fy; s.cx = cx; s.cy = cy
        s.confirmedFrac = 0f; s.aliveFrac = 1f; s.violatedFrac = 0f // old verdict no longer applies
        // Stores the new key pose so later shouldInsert calls measure distance and rotation from
        // it.
        System.arraycopy(c2w, 0, lastKeyC2w, 0, 16); haveLastKey = true
        lastInsertNs = nowNs; lastInsertDepthTs = depthTsNs; lastKeyFrac = validFrac
        insertions++
        return idx
    }

    // --- agreement scheduling ---

    /** ~10 Hz (100 ms) on a NEW depth sample. */
    fun agreementDue(depthTsNs: Long, nowNs: Long): Boolean {
        if (depthTsNs == 0L || depthTsNs == lastAgreeDepthTs) return false
        return nowNs - lastAgreeNs >= 100_000_000L
    }

    /**
     * Has to follow each agreement pass; otherwise agreementDue keeps returning true for the same
     * depth sample.
     */
    fun markAgreement(depthTsNs: Long, nowNs: Long) {
        lastAgreeDepthTs = depthTsNs; lastAgreeNs = nowNs
    }

    /** Per-slot cadence: one observation per slot per 100 ms. */
    fun canObserve(i: Int, nowNs: Long): Boolean =
        slots[i].used && nowNs - slots[i].lastObsNs >= 100_000_000L

    fun observed(i: Int, nowNs: Long) {
        slots[i].obs++; slots[i].lastObsNs = nowNs
    }

    /** Store the latest stats; evict a slot whose alive fraction drops below 5 % after >= 2 observations. */
    fun applyStats(i: Int, confirmed: Float, alive: Float, violated: Float) {
        val s = slots[i]
        s.confirmedFrac = confirmed; s.aliveFrac = alive; s.violatedFrac = violated
        // Because insert sets obs to 1, this eviction needs at least one observed call first.
        if (s.obs >= CacheConst.OBS_REQUIRED && alive < CacheConst.MIN_ALIVE) { s.used = false; evictions++ }
    }

    // --- motion-agreement suppression ---

    fun applyMotion(compared: Float, violated: Float, passedSlots: Int) {
        suppressed = CacheMotion.suppressed(compared, violated, passedSlots)
    }

    /**
     * Scratch costs for order, kept parallel to out and reused on every call.
     */
    private val costs = FloatArray(maxSlots)

    /**
     * Priority order of eligible slots: cost = age / 3 s + rotation / 20 deg + distance / 0.3 m,
     * lowest first. Writes slot indices into [out] best-first, returns count.
     */
    fun order(nowNs: Long, curC2w: FloatArray, out: IntArray): Int {
        var n = 0
        for (i in slots.indices) {
            if (!eligible(i)) continue
            val s = slots[i]
            // Example: an age of 1.5 s, a rotation of 10 deg and a distance of 0.15 m each add
            // 0.5, for a cost of 1.5.
            val cost = (nowNs - s.tsNs) / 3e9f + CachePose.rotationDeg(curC2w, s.c2w) / 20f +
                    CachePose.distance(curC2w, s.c2w) / 0.3f
            // insertion keeps it sorted
            var j = n
            // Shifts higher-cost entries one place right. Ties keep the earlier slot first because
            // the comparison is strict. out has to hold at least maxSlots entries.
            while (j > 0 && costs[j - 1] > cost) { costs[j] = costs[j - 1]; out[j] = out[j - 1]; j-- }
            costs[j] = cost; out[j] = i; n++
        }
        return n
    }
}
