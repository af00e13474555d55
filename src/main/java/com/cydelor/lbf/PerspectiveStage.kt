/*
 * Renders each camera frame as a grid mesh viewed through an optional virtual camera "lift", then
 * measures how much of the output the mesh covers and backs the lift off when coverage drops too
 * far. A frame enters through process, which checks flags, GL support and failure state, then
 * calls render. Render estimates a pivot from a low-res readback, runs the lift controllers, draws
 * the mesh and a fill pass into the output target, and can composite stored keyframe surfaces from
 * the surface cache. A probe object lets the controllers re-render at candidate lifts and read
 * back coverage. GL objects are created in init and freed in releaseGl, or only forgotten in
 * contextLost, and init must run before process renders.
 */
package com.cydelor.lbf

import android.content.res.AssetManager
import android.opengl.GLES20
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.max

/**
 * Stage implementation driven by a GL thread through init, process, release and contextLost. The
 * clock defaults to monotonic milliseconds taken from System.nanoTime, and every timing decision
 * in the stage reads it: ladder ticks, frame-cost recording and log throttling.
 */
class PerspectiveStage(
    private val assets: AssetManager,
    private val clockMs: () -> Long = { System.nanoTime() / 1_000_000L },
) : SceneStage {

    // Shader programs created in init. The mesh program samples the source texture in its vertex
    // stage, which is why init requires at least one vertex texture image unit.
    private var meshProg: Prog? = null
    private var fillProg: Prog? = null
    private var probeProg: Prog? = null
    // Full-resolution mesh target with depth, full-resolution linear output target, low-res
    // coverage target (LOW_W x lowH, with depth so the probe can draw the mesh into it), and pivot
    // target (PIV_W x pivH).
    private var meshTarget: Target? = null
    private var outTarget: Target? = null
    private var lowTarget: Target? = null
    private var pivotTarget: Target? = null
    // Heights that keep the frame's aspect ratio at the low-res widths, clamped to 8..LOW_H_MAX;
    // both are computed in init.
    private var lowH = 0
    private var pivH = 0

    private var w = 0
    private var h = 0
    // Non-null after fail(); process then bypasses the stage. The check runs before the size check
    // in process, so a size change alone never reaches init and never clears it.
    private var failed: String? = null
    private var vtfOk = true

    /** Aperture handed to the coverage meter. */
    @Volatile var aperture: Aperture = Aperture.FULL
    // When true, no lift is requested as safe and the quality ladder is ticked in its thermal
    // mode.
    @Volatile var thermal = false

    val ladder = QualityLadder()
    val controller = LiftController()

    // Three solvers built with different arguments; render stores the one used for the frame in
    // solveCam, and the probe and status text both read solveCam.
    private val camera = VirtualCamera()
    private val camCache = VirtualCamera(CacheConst.CACHE_TRANSLATION_CAP)
    private val camTd = VirtualCamera(TopDownConst.CAP)
    // Second controller that probes the top-down target every third frame while the top-down view
    // is not yet applied, so the reported valid fraction is known before the view switches on.
    private val prep = LiftController()
    // Pivot depth captured when the top-down anchor serial changes, and used instead of the live
    // pivot depth while the top-down view is applied.
    private var latchSerial = -1
    private var latchedDepth = Float.NaN

    // Starts at Int.MIN_VALUE so the first frame's session epoch differs and resets the controller
    // and pivot.
    private var epoch = Int.MIN_VALUE
    @Volatile private var pitchDeg = 0f
    // Uniform uZoom for both mesh and cache passes; the probe overwrites it for each candidate
    // lift, so render recomputes it after the controller update.
    private var zoom = 1f
    private val qBuf = FloatArray(4)
    private var solveCam = camera
    private val pivot = PivotEstimator()
    private val meter = CoverageMeter(8192)
    // Four corners of a full-screen triangle strip, 8 floats of 4 bytes each, shared by every quad
    // pass; each pass rewinds it to position 0 before use.
    private val quad: FloatBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder())
        .asFloatBuffer().apply {
            put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
            position(0)
        }
    // Sized for the largest readback: LOW_W x LOW_H_MAX RGBA bytes, 64 x 128 x 4 = 32768. The
    // pivot target (32 wide), the stats target (64 x 8) and all low targets fit inside it.
    private val readBuf = ByteBuffer.allocateDirect(LOW_W * LOW_H_MAX * 4).order(ByteOrder.nativeOrder())
    // Heap copy of the last readback; meter, pivot estimator and stats reduction all read from
    // here, so each read replaces the previous contents.
    private val readArr = ByteArray(readBuf.capacity())
    private val dims = IntArray(2)
    // Grid size and frame size the vertex and index buffers were last built for; ensureMesh
    // rebuilds only when one of them changes.
    private var gridLongest = 0
    private var gridW = 0
    private var gridH = 0
    private var gridNx = 0
    private var gridNy = 0
    private var indexCount = 0
    private var vbo = 0
    private var ibo = 0

    // Keyframe texture size from CacheBudget, set in initCacheSizing and used for every slot
    // target.
    private var kw = 0
    private var kh = 0
    // Cache-only programs and targets, created lazily together by ensureCacheGl and freed together
    // by freeCacheGl.
    private var kfProg: Prog? = null
    private var agreeProg: Prog? = null
    private var statsProg: Prog? = null
    private var cacheProg: Prog? = null
    private var compProg: Prog? = null
    private var unionProg: Prog? = null
    private var statTarget: Target? = null
    private var lowCache: Target? = null
    private var lowUnion: Target? = null
    // Message of the last cache failure; while set, cachePrepare returns false and the ladder is
    // told the cache is unavailable, but the stage itself keeps running.
    private var cacheBroken: String? = null
    // Running total of cache GL memory: fixed targets plus one amount per allocated slot. Every
    // allocation checks it against 32 MB.
    private var cacheBytes = 0L

    private val matId = FloatArray(16).also { VirtualCamera.identity(it) }
    private val matLift = FloatArray(16)
    // Pivot point and up vector in camera space, and k = fx, fy, cx, cy rescaled to the stage
    // size. Pivot and up are only rewritten when a valid pivot exists.
    private val pivotCam = FloatArray(3)
    private val upCam = FloatArray(3)
    private val k = FloatArray(4)

    override var coverage = 1f
        private set
    @Volatile private var note: String = "idle"

    private var tick = 0
    private var lastLogMs = 0L
    private var lastMeta: FrameMeta? = null

    // Fill measurement: fillTick counts frames that draw the cache, and every 16th such frame sets
    // sampleFill. On the next cached renderFull, coverage is measured before the cache composite,
    // and render reports fillFrac as total coverage minus that live-only coverage.
    private var cacheMeshOn = false
    private var orderN = 0
    private var fillFrac = 0f
    private var fillTick = 0
    private var haveLive = false
    private var liveCov = 0f
    private var sampleFill = false
    // Replaced with a newly sized cache on every initCacheSizing call.
    var cache = SurfaceCache()
        private set
    // GL resources per cache slot, indexed like cache.slots and allocated on first insert; the
    // size of 8 matches the slot-count clamp in initCacheSizing.
    private val slotGl = arrayOfNulls<KeySlotGl>(CacheConst.SLOTS)
    // Slot indices in draw order, filled by cache.order; only the first orderN entries are
    // meaningful.
    private val order = IntArray(CacheConst.SLOTS)
    private val relM = FloatArray(16)
    private val keyM = FloatArray(16)

    // Callback the lift controllers use to test a candidate lift. It solves the lift into matLift,
    // sets zoom, draws the live mesh into the low target, optionally unions it with the cache
    // surfaces, reads back and measures. It changes matLift and zoom as a side effect; render
    // therefore re-solves matLift when a lift is applied and uses matId otherwise.
    private val probe = object : CoverageProbe {
        // Source texture for the current frame, assigned just before each controller update.
        var src = 0

        override fun coverage(liftDeg: Float): Float {
            solveCam.solve(liftDeg, pivotCam, upCam, matLift)
            zoom = cropZoomFor(matLift, -pivotCam[2])
            val t = lowTarget!!
            drawMesh(src, t, matLift)
            // With cache surfaces in use, the cached mesh is drawn without a live texture, and the
            // union pass combines it with the live coverage in lowUnion before readback.
            if (cacheMeshOn && orderN > 0) {
                drawCache(lowCache!!, 0, matLift)
                // Union of the live low-res coverage and the cached surfaces.
                quadPass(unionProg!!, lowUnion!!) {
                    bindTex(this, "uA", 0, t.tex)
                    bindTex(this, "uB", 1, lowCache!!.tex)
                }
                // bindTex left unit 1 active; other passes assume unit 0.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
                read(lowUnion!!)
            } else {
                read(t)
            }
            // Measured at t's size, which matches lowUnion because both are LOW_W x lowH.
            return meter.measure(readArr, t.w, t.h, aperture)
        }
        override fun centralOk() = meter.centralOk
    }

    // One-line human-readable summary: note, pitch, applied/desired lift, solver cap, coverage
    // percent, ladder state, p95 frame time, probe count, and cache state when the cache flag is
    // on.
    val status: String
        get() {
            val note = this.note
            return "$note pitch ${"%.0f".format(pitchDeg)} lift ${"%.1f".format(controller.applied)}/" +
                "${"%.1f".format(controller.desired)} (cap ${"%.1f".format(solveCam.maxLiftDeg)}) " +
                "cov ${(coverage * 100f).toInt()}% grid ${ladder.grid} ${ladder.quality} " +
                "p95 ${"%.1f".format(ladder.p95)}ms probes ${controller.probes}" +
                (if (PerspectiveFlags.surfaceCache) " " + cacheStatus() else "")
        }

    private fun cacheStatus(): String {
        // Reports only the first applicable reason, in this priority: failure, motion suppression,
        // then the ladder tier turning the cache off.
        val state = when {
            cacheBroken != null -> " broken: $cacheBroken"
            cache.suppressed -> " motion"
            !ladder.cacheOn -> " off-tier"
            else -> ""
        }
        return "cache ${cache.count}/${cache.maxSlots} conf ${(cache.getMeanConfirmed() * 100f).toInt()}% " +
            "fill ${(fillFrac * 100f).toInt()}% mem ${"%.1f".format(cacheBytes / 1048576f)}MB" + state
    }

    // Bypass path: drops controller, pivot and cache state so a later render starts from scratch,
    // records the coverage and reason, and returns the input texture unchanged.
    private fun passThrough(src: Int, why: String, cov: Float = 1f): Int {
        controller.reset(); pivot.reset(); cache.clear()
        coverage = cov; note = why
        return src
    }

    // Rebuilds all full-size resources. With zero vertex texture units it leaves the stage
    // disabled with coverage 0 and allocates nothing. Worked example for lowH: 1920x1080 gives 64
    // x 1080 / 1920 = 36 and pivH = 18; 1080x1920 gives 113 and 56. Any exception goes to fail,
    // which releases whatever was already created.
    override fun init(width: Int, height: Int) {
        releaseGl()
        w = width; h = height; failed = null
        val vtf = IntArray(1)
        GLES20.glGetIntegerv(GLES20.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS, vtf, 0)
        vtfOk = vtf[0] > 0
        if (!vtfOk) { note = "no vertex texture fetch: stage disabled"; coverage = 0f; return }
        try {
            meshProg = Prog(build("perspective_mesh.vert", "perspective_mesh.frag"))
            fillProg = Prog(build("perspective_quad.vert", "perspective_fill.frag"))
            probeProg = Prog(build("perspective_quad.vert", "perspective_probe.frag"))
            meshTarget = Target(w, h, depth = true, linear = false)
            outTarget = Target(w, h, depth = false, linear = true)
            lowH = (LOW_W * h.toFloat() / w).toInt().coerceIn(8, LOW_H_MAX)
            pivH = (PIV_W * h.toFloat() / w).toInt().coerceIn(8, LOW_H_MAX)
            lowTarget = Target(LOW_W, lowH, depth = true, linear = false)
            pivotTarget = Target(PIV_W, pivH, depth = false, linear = false)
            val bufs = IntArray(2)
            GLES20.glGenBuffers(2, bufs, 0); vbo = bufs[0]; ibo = bufs[1]
            // Forces ensureMesh to fill the new buffers on the next render.
            gridLongest = 0
            initCacheSizing()
            note = "ready"
        } catch (e: Exception) { fail(e) }
    }

    // Frees GL objects and clears the controller and pivot; coverage and note keep their last
    // values.
    override fun release() { releaseGl(); controller.reset(); pivot.reset() }

    // The GL context is gone together with its objects, so names are only dropped, with no delete
    // calls. The frame size w and h is kept.
    override fun contextLost() {
        meshProg = null; fillProg = null; probeProg = null
        meshTarget = null; outTarget = null; lowTarget = null; pivotTarget = null
        vbo = 0; ibo = 0; gridLongest = 0
        kfProg = null; agreeProg = null; statsProg = null; cacheProg = null; compProg = null
        unionProg = null; statTarget = null; lowCache = null; lowUnion = null
        slotGl.fill(null); cacheBytes = 0; cache.clear()
    }

    // Deletes what this stage owns and nulls every reference, so it is harmless to call repeatedly
    // or on a partially built state.
    private fun releaseGl() {
        meshProg?.let { GLES20.glDeleteProgram(it.id) }
        fillProg?.let { GLES20.glDeleteProgram(it.id) }
        probeProg?.let { GLES20.glDeleteProgram(it.id) }
        meshProg = null; fillProg = null; probeProg = null
        meshTarget?.free(); outTarget?.free(); lowTarget?.free(); pivotTarget?.free()
        meshTarget = null; outTarget = null; lowTarget = null; pivotTarget = null
        // The two buffers are generated as a pair in init, so one non-zero check covers both.
        if (vbo != 0) { GLES20.glDeleteBuffers(2, intArrayOf(vbo, ibo), 0); vbo = 0; ibo = 0 }
        gridLongest = 0
        freeCacheGl()
    }

    // Stops the stage until init runs again: records the message, reports coverage 0, logs once,
    // and frees GL objects.
    private fun fail(e: Exception) {
        failed = e.message ?: e.javaClass.simpleName; note = "disabled: $failed"; coverage = 0f
        Log.w("LBF", "perspective stage disabled: $failed")
        releaseGl()
    }

    // Per-frame entry. Checks run in a fixed order: free cache memory if the cache flag is off;
    // bypass if the mesh flag is off; bypass with coverage 0 if VTF is missing or the stage
    // failed; reinit on a size change and recheck; tick the ladder; bypass if the ladder disables
    // the mesh or depth is not live. Exceptions from render disable the stage, and the untouched
    // source texture is returned for that frame.
    override fun process(srcTex: Int, width: Int, height: Int, meta: FrameMeta?): Int {
        if (!PerspectiveFlags.surfaceCache && cacheBytes > 0L) freeCacheGl()
        if (!PerspectiveFlags.meshOn) return passThrough(srcTex, "off")
        if (!vtfOk) return tdBlind(srcTex, meta, "no VTF", coverage = 0f)
        if (failed != null) return tdBlind(srcTex, meta, "disabled", coverage = 0f)
        if (width != w || height != h) init(width, height)
        if (!vtfOk || failed != null) return tdBlind(srcTex, meta, "disabled", coverage = 0f)
        val now = clockMs()
        // The ladder decides the cache tier only when the flag is on and the cache has not failed.
        ladder.setCache(PerspectiveFlags.surfaceCache && cacheBroken == null)
        ladder.tick(now, thermal)
        if (!ladder.meshOn) return tdBlind(srcTex, meta, if (thermal) "thermal" else "Q1")
        val m = meta
        if (m == null || !m.depthLive) return tdBlind(srcTex, meta, "no depth")
        return try { render(srcTex, m, now) } catch (e: Exception) { fail(e); srcTex }
    }

    // Bypass that still publishes a pose sample with zero valid fraction, so the top-down
    // controller keeps receiving tracking while the stage is not rendering.
    private fun tdBlind(srcTex: Int, meta: FrameMeta?, why: String, coverage: Float = 1f): Int {
        val td = PerspectiveFlags.topDown
        if (td != null && !PerspectiveFlags.virtualLift && meta != null) {
            publish(td, meta, gen = td.generation, validFrac = 0f, reproj = 0f)
        }
        return passThrough(srcTex, why, coverage)
    }

    // Full render path; returns the output target's texture, which stays owned by this stage.
    private fun render(src: Int, meta: FrameMeta, now: Long): Int {
        // A new AR session invalidates smoothed lift and pivot history.
        if (meta.sessionEpoch != epoch) {
            epoch = meta.sessionEpoch; controller.reset(); pivot.reset()
        }
        ensureMesh(ladder.grid)
        // Rescales intrinsics from metadata resolution to stage resolution; for example fx 1000 at
        // outW 1920 with w 960 becomes 500.
        val sx = w.toFloat() / meta.outW
        val sy = h.toFloat() / meta.outH
        k[0] = meta.fx * sx; k[1] = meta.fy * sy; k[2] = meta.cx * sx; k[3] = meta.cy * sy

        // drawCache reads this pose later in the frame, so it must be set before cachePrepare and
        // the probe run.
        lastMeta = meta
        pitchDeg = PitchPolicy.pitchDeg(meta.cameraToWorld, meta.upWorld)

        var liftDeg = 0f
        VirtualCamera.identity(matLift)
        zoom = 1f
        // Top-down control only applies while virtual lift is off.
        val td = PerspectiveFlags.topDown?.takeIf { !PerspectiveFlags.virtualLift }
        // Generation captured at frame start and published with this frame's sample.
        val tdGen = td?.generation ?: 0
        var havePivot = false
        var pz = Float.NaN

        // The pivot readback costs a pass and a glReadPixels, so it runs only when some lift mode
        // needs it.
        if (PerspectiveFlags.virtualLift || td != null) {
            readPivot(src)
            havePivot = pivot.valid
            pz = pivot.depth
            // A new anchor latches the current pivot depth (or NaN without a valid pivot) and
            // bumps the shared focus epoch once.
            if (td != null && td.anchorSerial != latchSerial) {
                latchSerial = td.anchorSerial
                latchedDepth = if (pivot.valid) pivot.depth else Float.NaN
                PerspectiveFlags.focusEpoch++
            }
            if (td != null && td.applyView && !latchedDepth.isNaN()) pz = latchedDepth
            // Without a valid pivot, pivotCam and upCam keep earlier values, but safe is false, so
            // the controllers do not request lift from them.
            if (havePivot) {
                VirtualCamera.pivotPoint(pz, w, h, k[0], k[1], k[2], k[3], pivotCam)
                VirtualCamera.upInCamera(meta.cameraToWorld, meta.upWorld, upCam)
            }
        }

        cacheMeshOn = false
        orderN = 0
        if (PerspectiveFlags.surfaceCache && ladder.cacheOn) {
            // Prepares the cache only when the flag and ladder tier allow it; otherwise any stored
            // slots are dropped.
            cacheMeshOn = cachePrepare(src, meta, havePivot)
        } else if (cache.count > 0) {
            cache.clear()
        }
        // The cache-mode solver takes precedence over the top-down one.
        solveCam = when {
            cacheMeshOn -> camCache
            td != null -> camTd
            else -> camera
        }
        var applied = 0f
        var validFrac = 1f
        // Top-down mode. While the view is not applied, the main controller is driven toward 0 and
        // prep probes the wanted lift every third frame. validFrac is the reachable target divided
        // by the wanted lift: want 20 with target 15 gives 0.75. It is 1 when want is under 0.05,
        // and 0 when unsafe.
        if (td != null) {
            val want = TopDownPolicy.liftDeg(pitchDeg)
            val safe = meta.tracking && havePivot && !thermal
            controller.smoothMs = 300f
            if (!td.applyView) {
                tick++
                if (tick % 3 == 0) {
                    prep.update(now, safe, want, solveCam.maxLiftDeg, probe.also { it.src = src })
                }
            }
            applied = controller.update(
                now, safe,
                if (td.applyView) want else 0f,
                solveCam.maxLiftDeg, probe.also { it.src = src })
            validFrac = if (want < LiftController.MIN_LIFT) 1f
            else (if (td.applyView) controller.target else prep.target) / want
            validFrac = validFrac.coerceIn(0f, 1f)
            if (!safe) validFrac = 0f
            // solve returns the lift it actually produced, which replaces the controller's value.
            if (applied > 0f) applied = solveCam.solve(applied, pivotCam, upCam, matLift)
        } else if (PerspectiveFlags.virtualLift) {
            val safe = meta.tracking && havePivot && !thermal
            applied = controller.update(
                now, safe, PitchPolicy.liftDeg(pitchDeg),
                solveCam.maxLiftDeg, probe.also { it.src = src })
            if (applied > 0f) applied = solveCam.solve(applied, pivotCam, upCam, matLift)
        } else {
            controller.reset()
        }
        liftDeg = applied
        // Zoom is derived from the pivot depth actually used, possibly the latched one, and only
        // when a lift is applied.
        zoom = if (liftDeg > 0) cropZoomFor(matLift, pz) else 1f

        // Renders with the lift matrix only when a lift is in effect; matLift may still hold a
        // probe candidate when applied is 0.
        renderFull(src, if (liftDeg > 0) matLift else matId)
        val cov = measureOutput()

        // Safety net: if the lifted output covers less than the controller's stay threshold or
        // fails the central check, the controller panics, lift and valid fraction drop to 0, and
        // the frame is re-rendered and re-measured without lift.
        if (liftDeg > 0 && (cov < controller.stay || !meter.centralOk)) {
            controller.panic()
            liftDeg = 0f; zoom = 1f; validFrac = 0f
            renderFull(src, matId)
            coverage = measureOutput()
        } else {
            coverage = cov
        }

        // haveLive is set only in frames where renderFull sampled live coverage before
        // compositing; fillFrac is held between samples while the cache stays on.
        if (haveLive) {
            fillFrac = max(0f, coverage - liveCov)
            haveLive = false
            sampleFill = false
        } else if (!cacheMeshOn) {
            fillFrac = 0f
        }
        if (cacheMeshOn) {
            fillTick++
            if (fillTick >= 16) { sampleFill = true; fillTick = 0 }
        }

        note = when {
            liftDeg > 0f -> "lift"
            PerspectiveFlags.virtualLift || td != null -> "id"
            else -> "mesh"
        }
        // Frame cost for the ladder's p95 is measured from the start timestamp through the final
        // coverage readback.
        ladder.record((clockMs() - now).toFloat())
        if (td != null) {
            publish(td, meta, tdGen, pivot.fraction, reproj = validFrac)
            // Debug log limited to one line per 500 ms of clock time.
            if (PerspectiveFlags.debugLog && now - lastLogMs >= 500L) {
                lastLogMs = now
                logTopDown(td, meta, applied = liftDeg, reproj = validFrac)
            }
        }
        return outTarget!!.tex
    }

    // Logs top-down controller state together with the camera's pitch, roll and yaw taken from the
    // pose quaternion.
    private fun logTopDown(td: TopDownController, meta: FrameMeta, applied: Float, reproj: Float) {
        val q = qBuf
        Quat.fromMatrix(meta.cameraToWorld, q)
        val e = TopDownController.ypr(q[0], q[1], q[2], q[3])
        Log.i("LBF-TD", buildString {
            append(td.debugLine())
            append(" tracking=").append(meta.tracking)
            append(" depthLive=").append(meta.depthLive)
            append(" depthAgeMs=").append("%.0f".format(meta.depthAgeMs))
            append(" depthTs=").append(meta.depthTimestampNs)
            append(" validDepth=").append("%.2f".format(pivot.fraction))
            append(" reproj=").append("%.2f".format(reproj))
            append(" cov=").append("%.2f".format(coverage))
            append(" pitch=").append("%.1f".format(e[0]))
            append(" roll=").append("%.1f".format(e[1]))
            append(" yaw=").append("%.1f".format(e[2]))
            append(" wantDeg=").append("%.1f".format(TopDownPolicy.liftDeg(pitchDeg)))
            append(" appliedDeg=").append("%.1f".format(applied))
            append(" zoom=").append("%.2f".format(zoom))
            append(" epoch=").append(meta.sessionEpoch)
            append(" grid=").append(ladder.grid)
            append(" out=").append(note)
        })
    }

    // Feeds one pose sample to the top-down controller. Elements 12 to 14 are the translation of
    // the column-major pose, and are replaced by NaN when tracking is lost so a stale position is
    // never reported.
    private fun publish(td: TopDownController, meta: FrameMeta, gen: Int, validFrac: Float, reproj: Float) {
        val q = qBuf
        val c = meta.cameraToWorld
        Quat.fromMatrix(c, q)
        td.update(TdSample(
            meta.timestampNs,
            q[0], q[1], q[2], q[3],
            if (meta.tracking) c[12] else Float.NaN,
            if (meta.tracking) c[13] else Float.NaN,
            if (meta.tracking) c[14] else Float.NaN,
            meta.tracking,
            meta.depthAgeMs, validFrac, reproj,
            gen,
        ))
    }
    // Zoom that CropZoom computes for lift matrix m at pivot depth pz with the stage's current
    // intrinsics.
    private fun cropZoomFor(m: FloatArray, pz: Float): Float =
        CropZoom.solve(m, pz, w, h, k[0], k[1], k[2], k[3])

    // Draws the source through the probe program in mode 0 into the small pivot target, reads it
    // back and updates the pivot estimator. It must run before pivot.valid, depth or fraction are
    // read for this frame.
    private fun readPivot(src: Int) {
        val t = pivotTarget!!
        val p = probeProg!!
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, t.fbo)
        GLES20.glViewport(0, 0, t.w, t.h)
        GLES20.glDisable(GLES20.GL_BLEND); GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glUseProgram(p.id)
        val aPos = p.attribLocation("aPos")
        quad.position(0)
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, quad)
        GLES20.glEnableVertexAttribArray(aPos)
        bindTex(p, "uTex", 0, src)
        GLES20.glUniform2f(p.uniformLocation("uSize"), w.toFloat(), h.toFloat())
        GLES20.glUniform2f(p.uniformLocation("uCell"), 1f / t.w, 1f / t.h)
        GLES20.glUniform1f(p.uniformLocation("uMode"), 0f)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(aPos)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        read(t)
        pivot.update(readArr, t.w, t.h)
    }

    // Draws the mesh into meshTarget, then a fill pass that reads the mesh result and the source
    // into the output target. With cache surfaces active it reuses meshTarget for the cache draw
    // (the fill pass has already consumed it), passes the output as the live texture, and runs the
    // composite pass back into the output.
    private fun renderFull(src: Int, m: FloatArray) {
        val mesh = meshTarget!!
        drawMesh(src, mesh, m)
        val dbg = when (PerspectiveFlags.debugView) {
            DebugView.VALIDITY -> 1f; DebugView.COVERAGE -> 2f; else -> 0f
        }
        val fp = fillProg!!
        val out = outTarget!!
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, out.fbo)
        GLES20.glViewport(0, 0, out.w, out.h)
        GLES20.glDisable(GLES20.GL_BLEND); GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glUseProgram(fp.id)
        val aPos = fp.attribLocation("aPos")
        quad.position(0)
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, quad)
        GLES20.glEnableVertexAttribArray(aPos)
        bindTex(fp, "uTex", 0, mesh.tex)
        bindTex(fp, "uSrc", 1, src)
        GLES20.glUniform2f(fp.uniformLocation("uTexel"), 1f / w, 1f / h)
        GLES20.glUniform1f(fp.uniformLocation("uDebug"), dbg)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(aPos)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)

        if (cacheMeshOn && orderN > 0) {
            // Live-only coverage must be read here, before the cache composite changes the output.
            if (sampleFill) { liveCov = measureOutput(); haveLive = true }

            drawCache(mesh, out.tex, m)
            val cc = compProg!!
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, out.fbo)
            GLES20.glViewport(0, 0, out.w, out.h)
            GLES20.glDisable(GLES20.GL_BLEND); GLES20.glDisable(GLES20.GL_DEPTH_TEST)
            GLES20.glUseProgram(cc.id)
            val a2 = cc.attribLocation("aPos")
            quad.position(0)
            GLES20.glVertexAttribPointer(a2, 2, GLES20.GL_FLOAT, false, 0, quad)
            GLES20.glEnableVertexAttribArray(a2)
            bindTex(cc, "uCache", 0, mesh.tex)
            GLES20.glUniform1f(cc.uniformLocation("uDebug"), dbg)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GLES20.glDisableVertexAttribArray(a2)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        }
    }

    // Runs the probe program in mode 1 over the output texture into the low target, reads it back,
    // and returns the meter's coverage for the current aperture; this also updates
    // meter.centralOk.
    private fun measureOutput(): Float {
        val t = lowTarget!!; val p = probeProg!!
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, t.fbo)
        GLES20.glViewport(0, 0, t.w, t.h)
        GLES20.glDisable(GLES20.GL_BLEND); GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glUseProgram(p.id)
        val aPos = p.attribLocation("aPos")
        quad.position(0)
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, quad)
        GLES20.glEnableVertexAttribArray(aPos)
        bindTex(p, "uTex", 0, outTarget!!.tex)
        GLES20.glUniform2f(p.uniformLocation("uSize"), w.toFloat(), h.toFloat())
        GLES20.glUniform2f(p.uniformLocation("uCell"), 1f / t.w, 1f / t.h)
        GLES20.glUniform1f(p.uniformLocation("uMode"), 1f)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(aPos)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        read(t)
        return meter.measure(readArr, t.w, t.h, aperture)
    }

    // Reads t.w x t.h RGBA pixels into readArr; t must fit the readBuf capacity of LOW_W x
    // LOW_H_MAX pixels.
    private fun read(t: Target) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, t.fbo)
        readBuf.clear()
        GLES20.glReadPixels(0, 0, t.w, t.h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, readBuf)
        readBuf.position(0); readBuf.get(readArr, 0, t.w * t.h * 4)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    // Draws the grid mesh with transform m into t. Color is cleared to transparent and depth to 1,
    // with depth test LESS so the nearest surface wins where the mesh folds over itself. uStep is
    // the spacing between grid vertices in the 0..1 grid coordinates.
    private fun drawMesh(src: Int, t: Target, m: FloatArray) {
        val p = meshProg!!
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, t.fbo)
        GLES20.glViewport(0, 0, t.w, t.h)
        GLES20.glDisable(GLES20.GL_BLEND); GLES20.glDisable(GLES20.GL_CULL_FACE)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST); GLES20.glDepthFunc(GLES20.GL_LESS)
        GLES20.glDepthMask(true)
        GLES20.glClearColor(0f, 0f, 0f, 0f); GLES20.glClearDepthf(1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        GLES20.glUseProgram(p.id)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, src)
        GLES20.glUniform1i(p.uniformLocation("uSrc"), 0)
        GLES20.glUniform2f(p.uniformLocation("uSize"), w.toFloat(), h.toFloat())
        GLES20.glUniform4f(p.uniformLocation("uK"), k[0], k[1], k[2], k[3])
        GLES20.glUniform2f(p.uniformLocation("uStep"), 1f / (gridNx - 1), 1f / (gridNy - 1))
        GLES20.glUniformMatrix4fv(p.uniformLocation("uM"), 1, false, m, 0)
        GLES20.glUniform1f(p.uniformLocation("uZoom"), zoom)

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo)
        val aGrid = p.attribLocation("aGrid")
        GLES20.glEnableVertexAttribArray(aGrid)
        GLES20.glVertexAttribPointer(aGrid, 2, GLES20.GL_FLOAT, false, 0, 0)
        // Index count and buffers come from the last ensureMesh, which render calls before any
        // draw.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0)

        GLES20.glDisableVertexAttribArray(aGrid)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    // Shared full-screen quad pass; the lambda sets uniforms and textures with the program bound.
    // Active texture unit and program are left as the lambda set them.
    private inline fun quadPass(p: Prog, t: Target, setUniforms: Prog.() -> Unit) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, t.fbo)
        GLES20.glViewport(0, 0, t.w, t.h)
        GLES20.glDisable(GLES20.GL_BLEND); GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glUseProgram(p.id)
        val aPos = p.attribLocation("aPos")
        quad.position(0)
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, quad)
        GLES20.glEnableVertexAttribArray(aPos)
        p.setUniforms()
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(aPos)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    // Binds tex to the given unit and points the sampler uniform at it; the chosen unit stays
    // active, so callers reset to unit 0 afterwards.
    private fun bindTex(p: Prog, name: String, unit: Int, tex: Int) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
        GLES20.glUniform1i(p.uniformLocation(name), unit)
    }

    // Builds a regular nx x ny grid whose vertices hold normalized coordinates i/(nx-1), j/(ny-1);
    // with nx 3 the x values are 0, 0.5, 1. Indices are 16-bit, so nx x ny must stay within 65536
    // vertices.
    private fun ensureMesh(longest: Int) {
        if (gridLongest == longest && gridW == w && gridH == h) return
        MeshGrid.dims(longest, w, h, dims)
        val nx = dims[0]; val ny = dims[1]
        val verts = FloatArray(nx * ny * 2)
        for (j in 0 until ny) for (i in 0 until nx) {
            verts[(j * nx + i) * 2] = i / (nx - 1f)
            verts[(j * nx + i) * 2 + 1] = j / (ny - 1f)
        }
        val idx = MeshGrid.indices(nx, ny)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
        val vb = ByteBuffer.allocateDirect(verts.size * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(verts); vb.position(0)
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, verts.size * 4, vb, GLES20.GL_STATIC_DRAW)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo)
        val ib = ByteBuffer.allocateDirect(idx.size * 2).order(ByteOrder.nativeOrder())
            .asShortBuffer().put(idx); ib.position(0)
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, idx.size * 2, ib, GLES20.GL_STATIC_DRAW)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
        gridLongest = longest; gridW = w; gridH = h; gridNx = nx; gridNy = ny
        indexCount = idx.size
    }

    // Sizes keyframe textures and slot count from CacheBudget, clamping slots to 1..8 to match
    // slotGl. The check throws if the full budget exceeds 32 MB; inside init that disables the
    // whole stage.
    private fun initCacheSizing() {
        val d = IntArray(2)
        CacheBudget.keyDims(w, h, d)
        kw = d[0]; kh = d[1]
        val cap = CacheBudget.maxSlots(kw, kh, LOW_W, lowH)
        cache = SurfaceCache(cap.coerceIn(1, CacheConst.SLOTS))
        check(CacheBudget.totalBytes(cache.maxSlots, kw, kh, LOW_W, lowH) <= CacheConst.HARD_CAP_BYTES) { "cache over 32 MB" }
        cacheBroken = null
    }

    // Disables only the cache: records why, drops cached poses and frees cache GL objects;
    // rendering continues without it.
    private fun cacheFail(e: Exception) {
        cacheBroken = e.message ?: e.javaClass.simpleName
        Log.w("LBF", "perspective cache disabled: $cacheBroken")
        cache.clear()
        freeCacheGl()
    }

    // Also zeroes the memory count and clears the logical cache, so slot indices never refer to
    // freed textures.
    private fun freeCacheGl() {
        for (i in slotGl.indices) {
            slotGl[i]?.free()
            slotGl[i] = null
        }
        for (p in arrayOf(kfProg, agreeProg, statsProg, cacheProg, compProg, unionProg)) {
            p?.let { GLES20.glDeleteProgram(it.id) }
        }
        kfProg = null; agreeProg = null; statsProg = null; cacheProg = null; compProg = null; unionProg = null
        statTarget?.free(); lowCache?.free(); lowUnion?.free()
        statTarget = null; lowCache = null; lowUnion = null
        cacheBytes = 0L
        cache.clear()
    }

    // Created on first cache use; kfProg being non-null stands for all of these existing.
    // statTarget is 64 wide because the stats pass places up to 8 slots in 8x8 blocks side by
    // side.
    private fun ensureCacheGl() {
        if (kfProg != null) return
        kfProg = Prog(build("perspective_quad.vert", "perspective_kf.frag"))
        agreeProg = Prog(build("perspective_quad.vert", "perspective_agree.frag"))
        statsProg = Prog(build("perspective_quad.vert", "perspective_stats.frag"))
        cacheProg = Prog(build("perspective_cache.vert", "perspective_cache.frag"))
        compProg = Prog(build("perspective_quad.vert", "perspective_cachecomp.frag"))
        unionProg = Prog(build("perspective_quad.vert", "perspective_union.frag"))
        statTarget = Target(LOW_W, CacheConst.STAT_CELLS, depth = false, linear = false)
        lowCache = Target(LOW_W, lowH, depth = true, linear = false)
        lowUnion = Target(LOW_W, lowH, depth = false, linear = false)
        cacheBytes = CacheBudget.fixedBytes(LOW_W, lowH)
    }

    // Allocates one key texture (linear) and two mask textures (nearest) for slot i on first use,
    // and adds their size to the budget; going past 32 MB throws, which cachePrepare turns into
    // cacheFail.
    private fun slotGlFor(i: Int): KeySlotGl {
        slotGl[i]?.let { return it }
        val g = KeySlotGl(
            Target(kw, kh, depth = false, linear = true),
            Target(kw, kh, depth = false, linear = false),
            Target(kw, kh, depth = false, linear = false),
        )
        slotGl[i] = g
        cacheBytes += CacheBudget.slotBytes(kw, kh)
        check(cacheBytes <= CacheConst.HARD_CAP_BYTES) { "cache over 32 MB" }
        return g
    }

    // Per-frame cache upkeep, in order: begin the frame (false ends cache use), expire stale
    // slots, run agreement when due, insert a keyframe when due, then build the draw order. It
    // returns true only when at least one slot will be drawn, and any exception disables the cache
    // for the rest of the run.
    private fun cachePrepare(src: Int, meta: FrameMeta, havePivot: Boolean): Boolean {
        if (cacheBroken != null) return false
        if (!cache.beginFrame(meta.sessionEpoch, meta.tracking)) return false
        try {
            ensureCacheGl()
            val now = meta.timestampNs
            val tsd = meta.depthTimestampNs
            cache.expire(now, meta.cameraToWorld, if (havePivot) pivotCam else null)
            if (cache.agreementDue(tsd, now)) {
                runAgreement(src, meta, now)
                cache.markAgreement(tsd, now)
            }
            val frac = if (havePivot) pivot.fraction else 0f
            // The insert test is given the gain in valid-depth fraction over the last keyframe, or
            // 0 without a pivot.
            if (cache.shouldInsert(now, meta.cameraToWorld, tsd,
                    if (havePivot) frac - cache.getLastKeyValidFrac() else 0f)) {
                insertKeyframe(src, meta, tsd, frac)
            }
            if (cache.suppressed) return false
            orderN = cache.order(now, meta.cameraToWorld, order)
            return orderN > 0
        } catch (e: Exception) {
            cacheFail(e)
            return false
        }
    }

    // Stores the current frame as a new keyframe. Intrinsics are scaled to keyframe size; for
    // example w 1920 and kw 480 give sx 0.25. The source is copied into the slot's key texture,
    // and its current mask is cleared.
    private fun insertKeyframe(src: Int, meta: FrameMeta, tsd: Long, validFrac: Float) {
        val sx = kw.toFloat() / w
        val sy = kh.toFloat() / h
        val i = cache.insert(meta.timestampNs, meta.cameraToWorld, tsd, k[0] * sx, k[1] * sy, k[2] * sx,
            k[3] * sy, validFrac)
        val g = slotGlFor(i)
        quadPass(kfProg!!, g.key) {
            bindTex(this, "uSrc", 0, src)
            GLES20.glUniform2f(uniformLocation("uSize"), w.toFloat(), h.toFloat())
        }
        // A fresh keyframe starts with an empty confidence mask.
        g.cur = 0
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, g.mask.fbo)
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    // For every observable slot, compares its keyframe against the current frame using the pose
    // from keyframe to current camera. The old mask is read and the updated one written to the
    // spare target; flipping cur then makes the spare the live mask. Observed slots are collected
    // in a bitmask and reduced to statistics afterwards.
    private fun runAgreement(src: Int, meta: FrameMeta, now: Long) {
        val ap = agreeProg!!
        var bits = 0
        var passes = 0
        for (i in cache.slots.indices) {
            if (!cache.canObserve(i, now)) continue
            val g = slotGl[i] ?: continue
            val s = cache.slots[i]
            CachePose.relative(meta.cameraToWorld, s.c2w, relM)
            // Compare the keyframe against the current frame, ping-ponging its mask.
            quadPass(ap, g.spare) {
                bindTex(this, "uKey", 0, g.key.tex)
                bindTex(this, "uMaskIn", 1, g.mask.tex)
                bindTex(this, "uCur", 2, src)
                GLES20.glUniform2f(uniformLocation("uKeySize"), kw.toFloat(), kh.toFloat())
                GLES20.glUniform2f(uniformLocation("uCurSize"), w.toFloat(), h.toFloat())
                GLES20.glUniform4f(uniformLocation("uKs"), s.fx, s.fy, s.cx, s.cy)
                GLES20.glUniform4f(uniformLocation("uKc"), k[0], k[1], k[2], k[3])
                GLES20.glUniformMatrix4fv(uniformLocation("uKeyToCur"), 1, false, relM, 0)
                GLES20.glUniform1f(uniformLocation("uReject"), 1f)
                GLES20.glUniform1f(uniformLocation("uInc"), 0.33333334f)
            }
            g.cur = 1 - g.cur
            cache.observed(i, now)
            bits = bits or (1 shl i)
            passes++
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // No slot was observed, so there are no statistics to read.
        if (passes == 0) return

        // Reduce each observed slot into its own cells x cells block of the stats target.
        val st = statTarget!!
        val sp = statsProg!!
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, st.fbo)
        GLES20.glDisable(GLES20.GL_BLEND); GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        GLES20.glUseProgram(sp.id)
        val aPos = sp.attribLocation("aPos")
        quad.position(0)
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, quad)
        GLES20.glEnableVertexAttribArray(aPos)
        val cells = CacheConst.STAT_CELLS
        for (i in cache.slots.indices) {
            if ((bits and (1 shl i)) == 0) continue
            val g = slotGl[i]!!
            // Slot i renders only into its own 8x8 block starting at x = i x 8.
            GLES20.glViewport(i * cells, 0, cells, cells)
            bindTex(sp, "uKey", 0, g.key.tex)
            bindTex(sp, "uMask", 1, g.mask.tex)
            GLES20.glUniform2f(sp.uniformLocation("uKeySize"), kw.toFloat(), kh.toFloat())
            GLES20.glUniform1f(sp.uniformLocation("uConf"), 0.33137256f)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        }
        GLES20.glDisableVertexAttribArray(aPos)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // Reads back the whole stats target, 64 x 8 pixels.
        read(st)

        var cmp = 0f
        var vio = 0f
        // Each channel sum is divided by 8 x 8 x 255 = 16320, so a block entirely at 255 yields
        // 1.0.
        val n = cells * cells * 255f
        for (i in cache.slots.indices) {
            if ((bits and (1 shl i)) == 0) continue
            var c0 = 0
            var c1 = 0
            var c2 = 0
            var c3 = 0
            for (y in 0 until cells) for (x in 0 until cells) {
                // Byte offset of pixel (i x 8 + x, y): for slot 2, x 3, y 1 that is (64 + 16 + 3)
                // x 4 = 332.
                val o = (st.w * y + i * cells + x) * 4
                c0 += readArr[o].toInt() and 0xff
                c1 += readArr[o + 1].toInt() and 0xff
                c2 += readArr[o + 2].toInt() and 0xff
                c3 += readArr[o + 3].toInt() and 0xff
            }
            cmp += c1 / n
            vio += c2 / n
            cache.applyStats(i, c0 / n, c3 / n, c2 / n)
        }
        // Motion totals are summed over observed slots and passed with the pass count.
        cache.applyMotion(cmp, vio, passes)
    }

    // Draws each ordered cached keyframe as a mesh into t using keyframe-to-current pose times m,
    // with depth testing. When live is 0 the key texture is bound to unit 2 only so the sampler
    // has a texture; uUseLive tells the shader not to use it.
    private fun drawCache(t: Target, live: Int, m: FloatArray) {
        val p = cacheProg!!
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, t.fbo)
        GLES20.glViewport(0, 0, t.w, t.h)
        GLES20.glDisable(GLES20.GL_BLEND); GLES20.glDisable(GLES20.GL_CULL_FACE)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST); GLES20.glDepthFunc(GLES20.GL_LESS)
        GLES20.glDepthMask(true)
        GLES20.glClearColor(0f, 0f, 0f, 0f); GLES20.glClearDepthf(1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        GLES20.glUseProgram(p.id)
        GLES20.glUniform2f(p.uniformLocation("uKeySize"), kw.toFloat(), kh.toFloat())
        GLES20.glUniform4f(p.uniformLocation("uKp"), k[0], k[1], k[2], k[3])
        GLES20.glUniform2f(p.uniformLocation("uOut"), w.toFloat(), h.toFloat())
        GLES20.glUniform2f(p.uniformLocation("uStep"), 1f / (gridNx - 1), 1f / (gridNy - 1))
        GLES20.glUniform1f(p.uniformLocation("uZoom"), zoom)
        GLES20.glUniform1f(p.uniformLocation("uConf"), 0.33137256f)
        GLES20.glUniform1f(p.uniformLocation("uUseLive"), if (live != 0) 1f else 0f)

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo)
        val aGrid = p.attribLocation("aGrid")
        GLES20.glEnableVertexAttribArray(aGrid)
        GLES20.glVertexAttribPointer(aGrid, 2, GLES20.GL_FLOAT, false, 0, 0)

        val c2w = lastMeta!!.cameraToWorld
        // Local copy so the loop bound stays fixed for this draw.
        val orderN = this.orderN
        for (n in 0 until orderN) {
            val i = order[n]
            // Slots with no GL resources are skipped.
            val g = slotGl[i] ?: continue
            val s = cache.slots[i]
            CachePose.relative(c2w, s.c2w, relM)
            CachePose.mul(m, relM, keyM)
            bindTex(p, "uKey", 0, g.key.tex)
            bindTex(p, "uMask", 1, g.mask.tex)
            bindTex(p, "uLive", 2, if (live != 0) live else g.key.tex)
            GLES20.glUniform4f(p.uniformLocation("uKs"), s.fx, s.fy, s.cx, s.cy)
            GLES20.glUniformMatrix4fv(p.uniformLocation("uM"), 1, false, keyM, 0)
            // Small per-rank depth bias so earlier slots in the order win ties.
            GLES20.glUniform1f(p.uniformLocation("uBias"), n * 0.01f)
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0)
        }

        GLES20.glDisableVertexAttribArray(aGrid)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    // Compiles and links a program from the files under shaders/ in the app assets. Compile or
    // link failure throws with the GL info log after deleting the failed object (a failed fragment
    // shader or asset also deletes the vertex shader); shaders are deleted after linking, which
    // under GL only flags them while the program holds them.
    private fun build(vert: String, frag: String): Int {
        fun text(n: String): String =
            assets.open("shaders/$n").use { String(it.readBytes(), Charsets.UTF_8) }

        fun compile(type: Int, src: String, name: String): Int {
            val s = GLES20.glCreateShader(type)
            GLES20.glShaderSource(s, src)
            GLES20.glCompileShader(s)
            val ok = IntArray(1)
            GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0)
            if (ok[0] == 0) {
                val log = GLES20.glGetShaderInfoLog(s)
                GLES20.glDeleteShader(s)
                throw IllegalStateException("$name: $log")
            }
            return s
        }

        val vs = compile(GLES20.GL_VERTEX_SHADER, text(vert), vert)
        val fs = try { compile(GLES20.GL_FRAGMENT_SHADER, text(frag), frag) } catch (e: Exception) {
            GLES20.glDeleteShader(vs); throw e
        }
        val p = GLES20.glCreateProgram()
        GLES20.glAttachShader(p, vs)
        GLES20.glAttachShader(p, fs)
        GLES20.glLinkProgram(p)
        GLES20.glDeleteShader(vs)
        GLES20.glDeleteShader(fs)
        val ok = IntArray(1)
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, ok, 0)
        if (ok[0] == 0) {
            val log = GLES20.glGetProgramInfoLog(p)
            GLES20.glDeleteProgram(p)
            throw IllegalStateException("$vert+$frag: $log")
        }
        return p
    }

    // LOW_W is public; the other sizes stay private to the stage.
    companion object {
        private const val LOW_H_MAX = 128
        const val LOW_W = 64
        private const val PIV_W = 32
    }

    // Key texture plus two mask targets used as a ping-pong pair: mask is read and spare is
    // written, then cur flips.
    private class KeySlotGl(val key: Target, val maskA: Target, val maskB: Target) {
        var cur = 0
        val mask: Target get() = if (cur == 0) maskA else maskB
        val spare: Target get() = if (cur == 0) maskB else maskA
        fun free() {
            key.free()
            maskA.free()
            maskB.free()
        }
    }

    // Wraps a program name and caches uniform locations by name; attribute locations are queried
    // on every call.
    private class Prog(val id: Int) {
        private val cache = HashMap<String, Int>()
        fun uniformLocation(name: String): Int = cache.getOrPut(name) {
            GLES20.glGetUniformLocation(id, name)
        }
        fun attribLocation(name: String): Int = GLES20.glGetAttribLocation(id, name)
    }

    // RGBA8 texture attached as color to a new framebuffer, with an optional 16-bit depth
    // renderbuffer. An incomplete framebuffer frees its objects and throws. rb stays 0 without
    // depth, which free checks.
    private class Target(val w: Int, val h: Int, depth: Boolean, linear: Boolean) {
        val fbo: Int; val tex: Int; val rb: Int
        init {
            val t = IntArray(1); val f = IntArray(1); val r = IntArray(1)
            GLES20.glGenTextures(1, t, 0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t[0])
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
            val filter = if (linear) GLES20.GL_LINEAR else GLES20.GL_NEAREST
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glGenFramebuffers(1, f, 0)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, f[0])
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, t[0], 0)
            if (depth) {
                GLES20.glGenRenderbuffers(1, r, 0)
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, r[0])
                GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, w, h)
                GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                    GLES20.GL_RENDERBUFFER, r[0])
            }
            val st = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            fbo = f[0]; tex = t[0]; rb = r[0]
            if (st != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                free(); throw IllegalStateException("fbo ${w}x$h incomplete 0x${Integer.toHexString(st)}")
            }
        }
        fun free() {
            GLES20.glDeleteFramebuffers(1, intArrayOf(fbo), 0)
            GLES20.glDeleteTextures(1, intArrayOf(tex), 0)
            if (rb != 0) GLES20.glDeleteRenderbuffers(1, intArrayOf(rb), 0)
        }
    }
}
