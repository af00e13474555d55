/*
 * Drives ViewfinderCoordinator through its states with a recording fake host and explicit
 * millisecond timestamps, asserting the state after each update. Each update passes a Signals
 * snapshot built by sig. The fake keeps every scene request and cancel, so tests can check which
 * revision was asked for on which path. The helpers prepared, revealing and focusedTwin replay
 * fixed timelines to reach a known state before a test branches, so their timestamps must stay in
 * step with cfg. The last test samples RevealMath's curves directly.
 */
package com.cydelor.lbf

import com.cydelor.lbf.VState.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * The expected timestamps follow from these values: with stabilityMs 300, a phone still from 0
 * reaches PREPARING at 300. With prepTimeoutMs 5000, the prep timeout trips after 5300, and with
 * validateTimeoutMs 1000, a result at 5400 times out after 6400.
 */
private val cfg = VConfig(
    stabilityMs = 300, revealMs = 1000, finalScale = 0.3f, reacquireMs = 1000, minDwellMs = 150, cooldownMs = 100,
    moveDebounceMs = 200, prepTimeoutMs = 5000, validateTimeoutMs = 1000, maxRetries = 2, movingAbove = 0.3f,
    stillBelow = 0.1f, alignBudget = 1f, primaryIsLocal = false, limitDeg = 25f, shakeAbove = 4f,
)

/**
 * The rev argument fills two revision arguments at once, glUploadedRev and the one before it, so
 * one number sets both. The default -9 for rev and failed matches none of the revisions these
 * tests use.
 */
private fun sig(rev: Long = -9, motion: Float = 0f, align: Float = 0f, tilt: Float = 0f, ready: Boolean = true, failed: Long = -9) =
    Signals(ready, motion, align, rev, rev, failed, tilt)

/**
 * Stores each requestScene as a (revision, local) pair and each cancelScene revision, in call
 * order, for the assertions to compare whole.
 */
private class Host : ViewfinderHost {
    val req = mutableListOf<Pair<Long, Boolean>>()
    val cancels = mutableListOf<Long>()
    override fun requestScene(rev: Long, local: Boolean) { req += rev to local }
    override fun cancelScene(rev: Long) { cancels += rev }
}

class ViewfinderTest {
    private val h = Host()
    private val c = ViewfinderCoordinator(cfg, h)

    /**
     * Updates the coordinator at now, then checks the state. The default signals are a ready,
     * still, aligned and untilted phone with no scene revision shown.
     */
    private fun at(now: Long, s: Signals = sig(), want: VState) { c.update(now, s); assertEquals(want, c.state) }
    /**
     * A phone still for stabilityMs reaches PREPARING at 300, which requests revision 1 on the
     * non-local path.
     */
    private fun prepared() { at(0, want = SETTLING); at(300, want = PREPARING) }
    /**
     * Accepts revision 1 at 400, then reports it uploaded at 600, which the first test shows is
     * when VALIDATING gives way to REVEALING.
     */
    private fun revealing() { prepared(); c.onSceneResult(1, true, true, 400); at(600, sig(1), REVEALING) }
    /**
     * Builds a separate coordinator with its own host and drives it to FOCUSED at 1600, revealMs
     * after the reveal at 600, so a test can branch from FOCUSED without touching c.
     */
    private fun focusedTwin() = ViewfinderCoordinator(cfg, Host()).apply {
        update(0, sig()); update(300, sig()); onSceneResult(1, true, true, 400); update(600, sig(1)); update(1600, sig(1))
    }

    @Test fun stillPhoneSettlesPreparesValidatesAndReveals() {
        at(0, want = SETTLING)
        at(299, want = SETTLING)
        at(300, want = PREPARING)
        assertEquals(listOf(1L to false), h.req)
        // Entering PREPARING cancels revision 0 before revision 1 is requested.
        assertEquals(listOf(0L), h.cancels)
        // A result for the superseded revision 0 leaves the state unchanged.
        c.onSceneResult(0, true, true, 350)
        assertEquals(PREPARING, c.state)
        c.onSceneResult(1, true, true, 400)
        assertEquals(VALIDATING, c.state)
        at(500, sig(1), VALIDATING)
        // A frame whose upload is still revision 0 keeps the scene in VALIDATING.
        at(560, sig(1).copy(glUploadedRev = 0), VALIDATING)
        at(600, sig(1), REVEALING)
        assertEquals(Timeline(600, 1000, 0.45f, 0, 250), c.snap.t)
        assertNotNull(c.photoNotReadyReason())
        // The reveal runs for revealMs 1000 from 600, so it is still REVEALING at 1599 and FOCUSED
        // from 1600.
        at(1599, sig(1), REVEALING)
        at(1600, sig(1), FOCUSED)
        assertNull(c.photoNotReadyReason())
        assertEquals("", c.statusText())
    }

    @Test fun rejectionsRetryOnTheSamePathThenFallBackToLocalOnce() {
        prepared()
        // Two failed results on the primary path each bump the revision and re-request on the same
        // path, leaving revision 3 pending.
        c.onSceneResult(1, false, false, 400, "boom")
        c.onSceneResult(2, true, false, 410)
        assertEquals(PREPARING to 3L, c.state to c.sceneRevision)
        // With maxRetries 2 spent, the third failure moves to FALLBACK and requests revision 4 on
        // the local path.
        c.onSceneResult(3, false, false, 420)
        assertEquals(FALLBACK to 4L, c.state to c.sceneRevision)
        assertEquals("Scene unavailable. Move the phone to retry, or use normal camera in Settings.", c.statusText())
        // A failure on the local path bumps the revision to 5 but makes no new request, as the req
        // list shows.
        c.onSceneResult(4, false, false, 430, "no model")
        assertEquals(FALLBACK to 5L, c.state to c.sceneRevision)
        assertEquals(listOf(1L to false, 2L to false, 3L to false, 4L to true), h.req)
        assertEquals("no model", c.lastFailure)
        // Motion 0.2 is between stillBelow 0.1 and movingAbove 0.3, and FALLBACK holds.
        at(440, sig(motion = 0.2f), FALLBACK)
        // retry from FALLBACK starts revision 6 in SCANNING. A second retry once SETTLING leaves
        // the revision at 6.
        c.retry(450)
        assertEquals(SCANNING to 6L, c.state to c.sceneRevision)
        at(451, want = SETTLING)
        c.retry(452)
        assertEquals(6L, c.sceneRevision)
    }

    @Test fun timeoutsAndGpuFailureRetryOnTheLocalPath() {
        prepared()
        at(5300, want = PREPARING)
        // Preparation started at 300 times out at 5301. Although primaryIsLocal is false, the next
        // attempts (revisions 2, 3 and 4) all go to the local path.
        at(5301, want = FALLBACK)
        assertEquals("Scene preparation timed out", c.lastFailure)
        c.onSceneResult(2, true, true, 5400)
        assertEquals(VALIDATING, c.state)
        at(6400, want = VALIDATING)
        at(6401, want = PREPARING)
        assertEquals("Scene validation timed out", c.lastFailure)
        c.onSceneResult(3, true, true, 6500)
        // A composite failure reported for revision 3 sends it back to PREPARING with revision 4,
        // again local.
        at(6510, sig(3, failed = 3), PREPARING)
        assertEquals("GPU composite failed", c.lastFailure)
        assertEquals(listOf(1L to false, 2L to true, 3L to true, 4L to true), h.req)

        val h2 = Host()
        // When primaryIsLocal is true, the timeout gives FALLBACK with no second request, and
        // motion 0.5 then moves it to SCANNING.
        val c2 = ViewfinderCoordinator(cfg.copy(primaryIsLocal = true), h2)
        c2.update(0, sig()); c2.update(300, sig()); c2.update(5301, sig())
        assertEquals(FALLBACK, c2.state)
        assertEquals(listOf(1L to false), h2.req)
        c2.update(5310, sig(motion = 0.5f))
        assertEquals(SCANNING, c2.state)
    }

    @Test fun motionAndMisalignmentCancelHiddenWorkAndDropStaleResults() {
        prepared()
        // Motion above movingAbove has to last moveDebounceMs (200) from 310: the state is still
        // PREPARING at 509 and SCANNING at 510, with revision 1 cancelled.
        at(310, sig(motion = 0.5f), PREPARING)
        at(509, sig(motion = 0.5f), PREPARING)
        at(510, sig(motion = 0.5f), SCANNING)
        assertEquals(listOf(0L, 1L), h.cancels)
        // A late result for the cancelled revision 1 is dropped, and the revision stays 2.
        c.onSceneResult(1, true, true, 520)
        assertEquals(SCANNING to 2L, c.state to c.sceneRevision)
        at(530, want = SCANNING)
        at(610, want = SETTLING)
        at(620, sig(motion = 0.5f), SCANNING)
        // Settling begun at 800 completes stabilityMs later, at 1100.
        at(800, want = SETTLING)
        at(1099, want = SETTLING)
        at(1100, want = PREPARING)
        // Alignment error 2 is over alignBudget 1, so misalignment alone drops PREPARING to
        // SCANNING.
        at(1110, sig(align = 2f), SCANNING)
    }

    @Test fun visibleSceneIgnoresMotionButFreezesOpticsOnTiltOrShake() {
        revealing()
        // Once the scene is revealing, motion 0.5 no longer cancels it.
        at(700, sig(1, motion = 0.5f), REVEALING)
        at(1000, sig(1, motion = 0.5f), REVEALING)
        // Tilt 30 exceeds limitDeg 25. The tilt at 1100 that clears by 1200 changes nothing, while
        // the tilt held from 1250 leads to REACQUIRING at 1450, 200 ms later.
        at(1100, sig(1, tilt = 30f), REVEALING)
        at(1200, sig(1), REVEALING)
        at(1250, sig(1, tilt = 30f), REVEALING)
        at(1449, sig(1, tilt = 30f), REVEALING)
        at(1450, sig(1, tilt = 30f), REACQUIRING)
        val t = c.snap.t
        assertEquals(1450L, t.reacqStartMs)
        assertEquals(Math.pow(0.45, 0.85 * 0.85 * 1.3).toFloat(), t.reacqFromScale, 1e-4f)
        assertEquals(0f, t.reacqFromDefocus, 0f)
        // Reacquiring lasts the timeline's reacqMs of 250 from 1450, ending in SCANNING at 1700.
        at(1699, want = REACQUIRING)
        at(1700, want = SCANNING)

        val c2 = focusedTwin()
        assertEquals(FOCUSED, c2.state)
        // Motion 5 is over shakeAbove 4, so a shake takes FOCUSED straight to REACQUIRING,
        // starting from the final scale 0.45 and zero defocus.
        c2.update(1700, sig(1, motion = 5f))
        assertEquals(REACQUIRING, c2.state)
        assertEquals(0.45f to 0f, c2.snap.t.reacqFromScale to c2.snap.t.reacqFromDefocus)
    }

    @Test fun surfaceLossResetsAndOnlyAScaleChangeOrForceInvalidates() {
        prepared()
        c.onSceneResult(1, true, true, 400)
        // Losing the surface drops the accepted scene to SCANNING and moves on to revision 2.
        at(450, sig(ready = false), SCANNING)
        assertEquals(2L, c.sceneRevision)
        at(500, want = SCANNING)
        at(550, want = SETTLING)
        // A finalScale change while SETTLING keeps both the state and revision 2.
        c.configChanged(560, cfg.copy(finalScale = 0.7f))
        assertEquals(SETTLING to 2L, c.state to c.sceneRevision)
        at(570, want = PREPARING)
        // A change to revealMs alone keeps PREPARING and revision 3. A finalScale change during
        // PREPARING restarts at SCANNING with revision 4.
        c.configChanged(580, c.cfg.copy(revealMs = 5))
        assertEquals(PREPARING to 3L, c.state to c.sceneRevision)
        c.configChanged(590, c.cfg.copy(finalScale = 0.5f))
        assertEquals(SCANNING to 4L, c.state to c.sceneRevision)

        val c2 = focusedTwin()
        // The force flag invalidates even with an unchanged cfg, taking FOCUSED to REACQUIRING.
        c2.configChanged(1700, cfg, force = true)
        assertEquals(REACQUIRING, c2.state)
    }

    @Test fun revealMathEasesScaleInLogSpaceAndDefocusBetweenItsBounds() {
        assertEquals(listOf(0f, 0.5f, 1f), listOf(-1f, 0.5f, 2f).map { RevealMath.smoothstep(0f, 1f, it) })
        // 0.25 raised to 0.5 is 0.5, the geometric midpoint between 1 and 0.25.
        assertEquals(0.5f, RevealMath.scale(0.5f, 0.25f), 1e-6f)
        // Defocus falls from 1 at 0.1 to 0 at 0.85, and is 0.5 halfway, at 0.475.
        assertArrayEquals(floatArrayOf(1f, 0.5f, 0f), floatArrayOf(0.1f, 0.475f, 0.85f).map { RevealMath.defocus(it) }.toFloatArray(), 1e-6f)
        val t = Timeline(revealStartMs = 100, revealMs = 1000, finalScale = 0.5f, reacqStartMs = 100, reacqMs = 200,
            reacqFromScale = 0.5f, reacqFromDefocus = 0f)
        val at = { s: VState, now: Long -> RevealMath.sample(Snap(s, 1, t), now).let { floatArrayOf(it.scale, it.defocus) } }
        assertArrayEquals(floatArrayOf(1f, 1f), at(REVEALING, 100), 1e-6f)
        assertArrayEquals(floatArrayOf(0.5f, 0f), at(REVEALING, 5000), 1e-6f)
        assertArrayEquals(floatArrayOf(0.5f, 0f), at(FOCUSED, 0), 0f)
        assertArrayEquals(floatArrayOf(0.578125f, 0.25f), at(REACQUIRING, 150), 1e-6f)
        // VALIDATING samples as full scale and full defocus, ignoring the timeline.
        assertArrayEquals(floatArrayOf(1f, 1f), at(VALIDATING, 200), 0f)
    }
}
