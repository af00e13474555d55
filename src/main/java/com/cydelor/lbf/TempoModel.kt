/*
 * Keeps a ring of recent capture timestamps and a playhead clock that trails real time, and picks
 * which buffered frame to show. Frames enter through onFrame, advance moves the playhead through
 * the state machine, and select or selectAt turn it into a frame id stored in lastSel. onset reads
 * lastSel and the current lag to decide on a hold; while holding the playhead stops, so the lag
 * grows and CATCH_UP repays it. Backward timestamps reset the model, and long gaps or excess lag
 * fall back to RECOVERY.
 */
package com.cydelor.lbf

import kotlin.math.abs

// Playback clock: the playhead runs a small delay behind real time. An
// anticipatory hold spends that delay, and catch-up at `speed` pays it back.
internal class TempoModel(val capacity: Int = 22) {

    enum class State { WARMUP, NORMAL, HOLD, CATCH_UP, RECOVERY }

    companion object {
        const val MIN_HOLD = 0.125   // shorter holds are skipped
    }

    // ---- config -------------------------------------------------------------
    var targetDelay = 0.150          // steady-state playhead lag
    var maxDelay = 0.450             // hard ceiling for the playhead lag
    var holdSec = 0.250              // longest anticipatory hold
    var speed = 1.5                  // playhead rate during catch-up
    var safety = 0.050               // keep this much buffer margin
    var minSpacing = 1.0             // min seconds between two holds
    var maxAge = 0.575               // age limit for the selected frame
    var anticipate = true            // false = pure playhead model

    var state = State.WARMUP; private set
    var playhead = Double.NaN; private set
    var head: Long = -1; private set

    private val ts = DoubleArray(capacity)
    /**
     * Ids map into the ring by modulo, so an id older than oldest() reads a newer frame's slot;
     * callers compare against oldest() first.
     */
    fun tsOf(id: Long) = ts[(id % capacity).toInt()]
    val count: Int get() = if (head < 0) 0 else minOf(head + 1, capacity.toLong()).toInt()
    private val target: Double get() = if (anticipate) targetDelay else 0.0
    private fun oldest() = maxOf(0L, head - capacity + 1)
    fun lag(now: Double) = if (playhead.isNaN()) 0.0 else now - playhead
    /**
     * The age budget is capped by the buffer span minus three frames: at dt 1/60 that is 19/60,
     * about 0.317 s, below maxAge; at 1/30 it is 0.633 s and maxAge wins.
     */
    private fun ageMax() = minOf(maxAge, (capacity - 3) * dt)

    var events = 0; private set     // anticipatory holds started

    private var dt = 1.0 / 30       // smoothed capture interval
    private var lastNow = Double.NaN
    private var holdUntil = 0.0
    private var lastEventAt = -1e9
    private var recoverUntil = 0.0
    private var pinned: Long = -1   // frame shown during a hold

    fun reset() { head = -1; lastSel = -1; pinned = -1; playhead = Double.NaN; lastNow = Double.NaN; state = State.WARMUP }

    // Camera capture callback, source timestamps in seconds. Returns the frame id.
    // A timestamp that does not move forward resets the model.
    fun onFrame(t: Double): Long {
        if (head >= 0) {
            val prev = tsOf(head)
            if (t <= prev) reset() else {
                // Exponential average with weight 0.1 and gaps clamped to 0.2 s: dt 1/30 and a
                // 0.05 s gap give about 0.0350.
                dt += (minOf(t - prev, 0.2) - dt) * 0.1
                // A gap over 0.3 s outside warmup forces RECOVERY until 0.2 s past this frame.
                if (t - prev > 0.3 && state != State.WARMUP) { state = State.RECOVERY; recoverUntil = 0.2 + t }
            }
        }
        head++; ts[(head % capacity).toInt()] = t; return head
    }

    // Advance the playhead to `now`. Falls back to RECOVERY when the lag or the
    // age of the selected frame grows too large.
    fun advance(now: Double) {
        if (head < 0) return
        if (state == State.WARMUP) {
            // Warmup ends once the oldest buffered frame is target old, and the playhead starts
            // exactly target behind; with anticipate false the target is 0.
            if (now - tsOf(oldest()) >= target) { playhead = now - target; state = State.NORMAL; lastNow = now }
            return
        }
        var t = if (lastNow.isNaN()) now else lastNow
        lastNow = now
        // at most 8 state segments per call
        var guard = 0
        // Integrates from the previous call's time to now, one state segment per pass; after eight
        // passes the rest of the span is dropped, since lastNow already equals now.
        while (t < now - 1e-9 && guard++ < 8) {
            val rem = now - t
            when (state) {
                State.HOLD -> {
                    // The playhead does not move while holding, so the lag grows by the hold
                    // length.
                    val seg = minOf(rem, holdUntil - t).coerceAtLeast(0.0)
                    t += seg
                    if (t >= holdUntil - 1e-9) state = State.CATCH_UP
                }
                State.CATCH_UP -> {
                    // Lag excess over target divided by the net closing rate: lag 0.35, target
                    // 0.15 and speed 1.5 give 0.4 s. Needs speed above 1.
                    val need = (t - playhead - target) / (speed - 1.0)
                    if (need <= 1e-9) { playhead = maxOf(playhead, t - target); state = State.NORMAL }
                    else {
                        val seg = minOf(rem, need)
                        playhead += seg * speed; t += seg
                        if (seg >= need - 1e-9) { playhead = t - target; state = State.NORMAL }
                    }
                }
                State.NORMAL -> {
                    val lag = t - playhead
                    if (lag > target + 0.003) state = State.CATCH_UP
                    else {
                        // Below the 3 ms deadband the playhead runs at 0.75x, so the lag grows
                        // 0.25 s per second: lag 0.10 with target 0.15 takes 0.2 s to restore.
                        val seg = if (lag < target - 0.003) minOf(rem, (target - lag) / 0.25) else rem
                        playhead += seg * (if (lag < target - 0.003) 0.75 else 1.0)
                        t += seg
                        // below the target lag, run at 0.75x until the lag is restored
                    }
                }
                // Snaps the playhead forward so the lag is at most target and consumes the whole
                // span; only recoverUntil ends this state.
                State.RECOVERY -> { playhead = maxOf(playhead, now - target); t = now
                    if (now >= recoverUntil) state = State.NORMAL }
                State.WARMUP -> return
            }
        }
        if (state == State.NORMAL || state == State.CATCH_UP) {
            if (now - playhead > maxDelay + 0.02 ||
                now - tsOf(maxOf(lastSel, oldest())) > ageMax() + dt) {
                state = State.RECOVERY; recoverUntil = now + 0.2
                playhead = maxOf(playhead, now - target)
            }
        }
    }

    // Detector onset: anticipatory-hold decision. `onsetTs` is the capture time
    // of the onset; no hold if the selected frame is already at or past it.
    fun onset(now: Double, onsetTs: Double): Boolean {
        if (!anticipate || state != State.NORMAL || lastSel < oldest()) return false
        if (now - lastEventAt < minSpacing) return false
        if (abs((now - playhead) - target) > 0.020) return false
        if (tsOf(lastSel) >= onsetTs) return false
        // Hold is the smallest of holdSec, the remaining frame-age budget and the remaining lag
        // budget, each less safety; lag 0.15, maxDelay 0.45 and safety 0.05 cap it at 0.25.
        val hold = minOf(holdSec,
            minOf(ageMax() - safety - (now - tsOf(lastSel)),
                  maxDelay - (now - playhead) - safety))
        if (hold < MIN_HOLD) return false
        state = State.HOLD; holdUntil = now + hold; lastEventAt = now
        pinned = lastSel
        events++
        return true
    }

    // End a hold early and start catching up.
    fun abortHold() { if (state == State.HOLD) state = State.CATCH_UP }

    var lastSel: Long = -1; private set   // monotone: never moves back

    // id of the newest frame with ts <= playhead; during a hold the pinned
    // frame, during warmup the oldest.
    fun select(): Long {
        if (head < 0) return -1
        // Otherwise scans back from head for the newest frame not after the playhead, stopping at
        // oldest(), which is returned when every buffered frame is newer.
        val cand = when {
            state == State.HOLD && pinned >= oldest() -> pinned
            state == State.WARMUP -> oldest()
            else -> { var i = head; while (i > oldest() && tsOf(i) > playhead) i--; i }
        }
        // Clamped to the previous selection and to oldest(), so lastSel never moves back and never
        // names an evicted frame.
        lastSel = maxOf(cand, maxOf(lastSel, oldest()))
        return lastSel
    }

    // Selection at an explicit source time, ignoring the playhead.
    fun selectAt(src: Double): Long {
        if (head < 0) return -1
        // Same scan against src; it still updates lastSel, which onset and advance read.
        var i = head; while (i > oldest() && tsOf(i) > src) i--
        lastSel = maxOf(i, maxOf(lastSel, oldest())); return lastSel
    }
}
