/*
 * Drives the viewfinder through scanning, settling, preparing, validating, revealing, focused,
 * reacquiring and fallback states from per-frame signals and asynchronous scene results. update
 * runs once per frame: it first turns raw motion into a moving/still flag, then computes one
 * invalidate gate and applies the current state's transition. Scene work is requested from the
 * host under a revision number, and every restart bumps that revision, which cancels the old
 * request and makes onSceneResult drop late results. Each transition replaces snap whole, so
 * state, revision and timeline are always read together. Retry counts and the one-time local
 * fallback are cleared by invalidate, reset and retry.
 */
package com.cydelor.lbf

// Plain state machine publishing an immutable snapshot on every transition.
class ViewfinderCoordinator(
    var cfg: VConfig = VConfig(),
    private val host: ViewfinderHost,
) {
    // state, revision and timeline published together so readers sample a consistent set
    @Volatile var snap: Snap = Snap(VState.SCANNING, 0L, Timeline())
        /**
         * Only publish assigns it, so readers see either the old snapshot or the new one, never a
         * mix.
         */
        private set

    val state: VState get() = snap.state
    val sceneRevision: Long get() = snap.rev

    /**
     * Time the current state was entered; the prepare and validate timeouts and the minimum dwell
     * are measured from it.
     */
    private var phaseStart = 0L
    // motion hysteresis with dwell
    private var moving = false
    /**
     * Start of the current motion, -1 while not moving; trackMotion sets it on the still-to-moving
     * edge.
     */
    private var movingSince = -1L
    private var stillSince = -1L   // start of the current continuous steady window (-1 = not steady)
    // candidate-scoped evidence from the last scene result

    private var candidateRev = -1L
    private var candidateValid = false
    // tilt-out dwell timer: set when tilt first exceeds the limit, reset on any in-limit frame
    private var tiltOutSince = -1L
    // bounded-retry counters
    private var retries = 0
    /**
     * Set once the local path is in use for this attempt; rejectCandidate re-requests on the same
     * path, and toFallback tries the local path only while this is false.
     */
    private var usedFallback = false
    /**
     * SCANNING does not move to SETTLING before this time; reset and invalidate set it.
     */
    private var cooldownUntil = 0L
    var lastFailure: String? = null; private set

    /** Pure readiness conjunction for the scene at the current revision. No side effects. */
    fun checks(sig: Signals, now: Long): Checks {
        val rev = snap.rev
        val candCurrent = candidateRev == rev
        // Needs an unbroken still window of at least stabilityMs; e.g. stillSince 1000, now 1400
        // and stabilityMs 300 give true.
        val steady = !moving && stillSince >= 0 && now - stillSince >= cfg.stabilityMs
        return Checks(
            surface = sig.surfaceReady,
            stable = steady,
            candidate = candCurrent,
            valid = candCurrent && candidateValid,
            uploaded = sig.glUploadedRev == rev,
            composited = sig.glCompositeRev == rev,
            aligned = sig.alignment <= cfg.alignBudget,
        )
    }

    /** One pass per frame. Tracks motion and tilt, then advances the state machine.
     *  While REVEALING/FOCUSED a tilt-out held for [VConfig.moveDebounceMs] or motion above
     *  [VConfig.shakeAbove] invalidates the scene; in the other states motion held for
     *  [VConfig.moveDebounceMs] or alignment over [VConfig.alignBudget] does. */
    fun update(now: Long, sig: Signals) {
        // Motion is tracked before any early return, so the hysteresis and the still window keep
        // advancing even on a hard-reset frame.
        trackMotion(now, sig.motion)
        // surface loss is a hard reset.
        if (!sig.surfaceReady && state != VState.SCANNING) { reset(now); return }

        // Invalidate gate, computed once; each branch applies it as its own explicit action.
        val shaking = sig.motion > cfg.shakeAbove
        val tiltedOut = sig.tiltDeg > cfg.limitDeg
        if (tiltedOut) { if (tiltOutSince < 0) tiltOutSince = now } else tiltOutSince = -1L
        // Example with moveDebounceMs 200: tilt first over the limit at 1000 invalidates REVEALING
        // at 1200 unless an in-limit frame comes between; shaking invalidates at once.
        val wantInvalidate = if (state == VState.REVEALING || state == VState.FOCUSED) {
            (tiltOutSince >= 0 && now - tiltOutSince >= cfg.moveDebounceMs) ||
                shaking
        } else {
            (moving && movingSince >= 0 && now - movingSince >= cfg.moveDebounceMs) ||
                sig.alignment > cfg.alignBudget
        }

        when (state) {
            VState.SCANNING -> {
                // wait out the cooldown and any motion
                if (sig.surfaceReady && now >= cooldownUntil && !moving) {
                    enter(VState.SETTLING, now)
                }
            }
            VState.SETTLING -> {
                // Any motion sends SETTLING back to SCANNING, where it must become still again
                // before settling restarts.
                if (moving) {
                    enter(VState.SCANNING, now)
                } else if (stillSince >= 0 && now - stillSince >= cfg.stabilityMs) {
                    // steady long enough: request a scene for a fresh revision
                    startPrepare(now, local = false)
                }
            }
            VState.PREPARING -> {
                // a disturbance cancels the request; otherwise time out into fallback
                if (wantInvalidate) { invalidate(now) }
                else if (now - phaseStart > cfg.prepTimeoutMs) {
                    toFallback(now, "Scene preparation timed out")
                }
            }
            VState.VALIDATING -> {
                if (wantInvalidate) {
                    invalidate(now)
                } else if (sig.glFailedRev == snap.rev) {
                    // the composite for this rev failed: it can never become valid
                    rejectCandidate(now, "GPU composite failed")
                } else {
                    // full readiness, held for at least minDwellMs in this phase
                    val ck = checks(sig, now)
                    // Readiness must coincide with minDwellMs spent in VALIDATING; entered at 500
                    // with minDwellMs 150, a ready frame at 600 waits and a ready frame at 650
                    // reveals.
                    val ready = ck.allPass && now - phaseStart >= cfg.minDwellMs
                    if (ready) {
                        beginReveal(now)
                    } else if (now - phaseStart > cfg.validateTimeoutMs) {
                        rejectCandidate(now, "Scene validation timed out")
                    }
                }
            }
            VState.REVEALING -> {
                if (wantInvalidate) invalidate(now)
                else if (now - snap.t.revealStartMs >= snap.t.revealMs) {
                    publish(VState.FOCUSED, snap.rev, snap.t)   // t kept as is
                }
            }
            VState.FOCUSED -> {
                // no time-based exit: only a disturbance (or surface loss) leaves FOCUSED
                if (wantInvalidate) invalidate(now)
            }
            VState.REACQUIRING -> {
                // hold the frozen optics for reacqMs, then scan again
                if (now - snap.t.reacqStartMs >= snap.t.reacqMs) {
                    enter(VState.SCANNING, now)
                }
            }
            VState.FALLBACK -> {
                if (moving) enter(VState.SCANNING, now)  // motion clears the latch
            }
        }
    }

    // worker completion entry point. stale revisions are ignored;
    // a failed or invalid scene goes through the retry/fallback path.
    fun onSceneResult(rev: Long, ok: Boolean, valid: Boolean, now: Long, reason: String? = null) {
        // Results are also accepted in FALLBACK, where the local attempt started by toFallback
        // reports under the fallback's revision.
        if (rev != snap.rev) return              // stale: publish nothing
        if (state != VState.PREPARING && state != VState.FALLBACK) return
        if (!ok) { rejectCandidate(now, reason ?: "Scene unavailable"); return }
        candidateRev = rev; candidateValid = valid
        if (!valid) { rejectCandidate(now, reason ?: "Scene failed validation"); return }
        // Only a usable scene clears the failure text, so a later FALLBACK shows the newest
        // reason.
        lastFailure = null
        enter(VState.VALIDATING, now)
    }

    /** Bumps the revision so any in-flight result is ignored, clears the retry
     *  state and scans again once the cooldown has passed. */
    fun reset(now: Long) {
        // Also reached from update on surface loss; the cooldown keeps SCANNING from settling
        // right away.
        bumpRev(); retries = 0; usedFallback = false
        cooldownUntil = now + cfg.cooldownMs
        enter(VState.SCANNING, now)
    }

    /** Leaves FALLBACK for a fresh scan with a new revision. */
    fun retry(now: Long) {
        // Does nothing outside FALLBACK; unlike reset it sets no cooldown, so a still device can
        // settle on the next frame.
        if (state == VState.FALLBACK) {
            bumpRev()
            retries = 0
            usedFallback = false
            enter(VState.SCANNING, now)
        }
    }

    /** A scale change (or [force]) invalidates any scene built for the old config. */
    fun configChanged(now: Long, newCfg: VConfig, force: Boolean = false) {
        val staleFrozenField = force || newCfg.scale != cfg.scale
        cfg = newCfg
        // SCANNING, SETTLING and REACQUIRING are left alone; every other state restarts through
        // invalidate.
        if (staleFrozenField && state != VState.SCANNING && state != VState.SETTLING && state != VState.REACQUIRING) {
            invalidate(now)
        }
    }

    /** Photo unlocks only at FOCUSED. null = allowed; else the blocker text. */
    fun photoNotReadyReason(): String? =
        if (state == VState.FOCUSED) null
        else "Still focusing. Photo unlocks when the scene is ready."

    /** status text for the current state. */
    fun statusText(): String = when (state) {
        VState.SCANNING -> "Hold steady..."
        VState.SETTLING -> "Steady, settling..."
        VState.PREPARING -> "Preparing miniature scene"
        VState.VALIDATING -> "Checking scene"
        VState.REVEALING, VState.FOCUSED -> ""
        VState.REACQUIRING -> "Camera moved"
        // Uses the last failure reason, or a generic text when none was recorded.
        VState.FALLBACK ->
            "${lastFailure ?: "Scene unavailable"}. " + "Move the phone to retry, or use normal camera in Settings."
    }

    // ---- internals -----------------------------------------------------

    private fun trackMotion(now: Long, m: Float) {
        val wasMoving = moving
        // With, say, stillBelow 0.1 and movingAbove 0.3, a motion of 0.2 keeps whichever flag was
        // already set.
        if (m > cfg.movingAbove) moving = true
        else if (m < cfg.stillBelow) moving = false   // in between: hold state, no chatter
        if (moving && !wasMoving) movingSince = now
        if (!moving) movingSince = -1L
        // accumulate the current steady window
        if (moving) { stillSince = -1L } else if (stillSince < 0) stillSince = now
    }

    private fun publish(s: VState, rev: Long, t: Timeline) {
        snap = Snap(s, rev, t)
    }

    private fun bumpRev() {
        // Cancels the outgoing revision before publishing rev+1 with the state and timeline
        // unchanged, so callers publish their new state right after.
        host.cancelScene(snap.rev)   // rev change cancels; stale results ignored
        publish(snap.state, snap.rev + 1, snap.t)
        candidateRev = -1L; candidateValid = false
    }

    /** Restarts the phase clock on every entry. */
    private fun enter(s: VState, now: Long) {
        phaseStart = now
        publish(s, snap.rev, snap.t)
    }

    private fun startPrepare(now: Long, local: Boolean) {
        bumpRev()                       // fresh revision for the new request
        // Each fresh request restarts the retry count; local records which path this request uses,
        // so retries stay on it.
        retries = 0; usedFallback = local
        phaseStart = now
        publish(VState.PREPARING, snap.rev, snap.t)
        host.requestScene(snap.rev, local)
    }

    /** Retries up to [VConfig.maxRetries] times with a fresh revision, then falls back. */
    private fun rejectCandidate(now: Long, why: String) {
        lastFailure = why
        // No retry once in FALLBACK; e.g. maxRetries 2 gives two re-requests, and the third
        // rejection goes to toFallback.
        if (retries < cfg.maxRetries && state != VState.FALLBACK) {
            retries++
            bumpRev()                   // request again under a fresh revision
            phaseStart = now
            publish(VState.PREPARING, snap.rev, snap.t)
            host.requestScene(snap.rev, usedFallback)
        } else {
            toFallback(now, why)
        }
    }

    private fun toFallback(now: Long, why: String) {
        lastFailure = why
        bumpRev()                       // cancel in-flight; stale results ignored
        phaseStart = now
        publish(VState.FALLBACK, snap.rev, snap.t)   // held until motion, retry or reset
        // The local attempt runs while FALLBACK is already published; if it also fails,
        // rejectCandidate calls toFallback again, which no longer requests because usedFallback is
        // now set.
        if (!cfg.primaryIsLocal && !usedFallback) {
            // primary path is not local: try the local path once
            usedFallback = true; retries = 0
            host.requestScene(snap.rev, true)
        }
    }

    private fun beginReveal(now: Long) {
        phaseStart = now
        // The timeline is rebuilt from the current config, so reveal length, target scale and
        // reacquire hold are fixed at reveal start.
        publish(VState.REVEALING, snap.rev,
            Timeline(
                revealStartMs = now, revealMs = cfg.revealMs,
                finalScale = cfg.scale, reacqMs = cfg.reacqMs,
            ))
    }

    /** Event-driven invalidation. During REVEALING the old scene may be partway through
     *  its reveal, so REACQUIRING freezes the exact current scale and defocus instead of
     *  starting from full-reveal values. */
    private fun invalidate(now: Long) {
        val wasVisible = state == VState.REVEALING || state == VState.FOCUSED
        // frozen is used only when the scene was visible; the other states go straight to
        // SCANNING.
        val frozen = if (wasVisible) RevealMath.sample(snap, now)
            else Optics(scale = 1f, defocus = 1f)
        bumpRev()
        cooldownUntil = now + cfg.cooldownMs     // no immediate re-acquire thrash
        // The next request after an invalidation counts as a new attempt, with its own retries and
        // fallback.
        retries = 0; usedFallback = false
        if (wasVisible) {
            phaseStart = now
            publish(VState.REACQUIRING, snap.rev,
                snap.t.copy(
                    reacqStartMs = now, reacqMs = cfg.reacqMs,
                    reacqFromScale = frozen.scale,
                    reacqFromDefocus = frozen.defocus))
        } else {
            enter(VState.SCANNING, now)
        }
    }
}
