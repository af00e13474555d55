/*
 * Builds a scene by inpainting around the latest captured reference frame on one background
 * thread, and serves the fallback source when that path fails. prepare() arms a deadline on the
 * main looper, then loads the engine and waits for the reference on the executor. generate()
 * places the reference in a centre hole, runs inference, restores known pixels, blurs and upscales
 * to the envelope, then punches the hole back in. Only the first of deliver or failOver acts,
 * because of the shared settled flag. Both post to the main looper and recheck cancelled there.
 */
package com.cydelor.lbf

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * The on-device SceneSource: every scene request consumes the most recent
 * captured reference frame to produce a 720x1280 envelope through the
 * prepare()/SceneResult contract. local=true -> delegate to the fallback
 * immediately. local=false runs on one background thread; any failure falls
 * back to [fallback] for the same request.
 */
class LocalGenSceneSource(
    private val engine: () -> InpaintEngine?,
    private val captureReference: (cb: (ref: IntArray?, w: Int, h: Int) -> Unit) -> Unit,
    private val fallback: SceneSource,
    private val genW: Int,                     // model-resolution tile
    private val genH: Int,
    private val timeoutMs: Long = 30_000
) : SceneSource {

    /**
     * A single thread serialises all generations. Daemon status means it never keeps the JVM
     * alive.
     */
    private val exec: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "scene-localgen").apply { isDaemon = true }
    }
    /**
     * The deadline, done() and the fallback's prepare all run on this main-looper handler.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun prepare(req: SceneRequest, local: Boolean, done: (SceneResult) -> Unit): Cancelable {
        if (local) return fallback.prepare(req, true, done)

        val cancelled = AtomicBoolean(false)
        val settled = AtomicBoolean(false)                    // done() fires at most once
        // Holds the fallback's handle once it starts, so a later cancel() can reach it.
        val sub = AtomicReference<Cancelable?>(null)
        // Set once the engine is loaded, so the deadline and cancel() can abort inference in
        // progress.
        val cur = AtomicReference<InpaintEngine?>(null)

        fun deliver(r: SceneResult) {
            // First terminal signal wins (success OR failover); late ones drop.
            if (settled.compareAndSet(false, true) && !cancelled.get()) main.post {
                // Rechecked here because cancel() can land between the post and its execution.
                if (!cancelled.get()) done(r)
            }
        }
        fun failOver(why: String) {
            // Single target wins: whoever flips settled first owns the one
            // fallback.prepare; everyone else drops silently.
            if (settled.compareAndSet(false, true) && !cancelled.get()) {
                Log.w("LBFLocalGen", "falling back to procedural: $why")
                // The fallback request starts on the main thread. Its handle is stored for
                // cancel().
                main.post { if (!cancelled.get()) sub.set(fallback.prepare(req, true, done)) }
            }
        }

        // One deadline from prepare() — covers reference wait, engine load,
        // and inference. On fire: abort inference if it already started and
        // serve the fallback.
        val deadline = Runnable { cur.get()?.cancel(); failOver("timeout ${timeoutMs}ms") }
        // Cancel clears the deadline timer and aborts whatever phase is in
        // flight (engine inference or fallback).
        val cancelable = object : Cancelable {
            override fun cancel() {
                cancelled.set(true)
                main.removeCallbacks(deadline)
                cur.get()?.cancel()
                sub.get()?.cancel()
            }
        }
        // Armed before any background work, so engine loading is also bounded by timeoutMs.
        main.postDelayed(deadline, timeoutMs)

        exec.execute {
            // A failing engine provider is treated as a missing model.
            val eng = try { engine() } catch (_: Throwable) { null }
            // The deadline is removed because this path already settles the request.
            if (eng == null) { main.removeCallbacks(deadline); failOver("model not installed"); return@execute }
            cur.set(eng)
            // Re-entering exec keeps generation on the scene-localgen thread, whichever thread
            // delivers the reference.
            captureReference { ref, rw, rh ->
                if (ref == null) {
                    main.removeCallbacks(deadline)
                    failOver("no reference frame")
                    return@captureReference
                }
                exec.execute {
                    try {
                        // Abort turns true after cancel() or once the deadline has settled. A late
                        // completion after a timeout then yields null, and failOver drops it
                        // because settled is already set.
                        val assetBmp = generate(eng, ref, rw, rh, req.finalScale) { cancelled.get() || settled.get() }
                        main.removeCallbacks(deadline)
                        if (assetBmp == null) failOver("cancelled/stale")
                        else deliver(SceneResult.Ready(
                            SceneAsset(req.revision, assetBmp, req.style, req.finalScale, local = true)
                        ))
                    } catch (e: Throwable) {
                        main.removeCallbacks(deadline)
                        failOver(e.toString())
                    }
                }
            }
        }
        return cancelable
    }

    /** Runs fully off-main; returns null only when abort() fires. */
    private fun generate(
        eng: InpaintEngine, ref: IntArray, refW: Int, refH: Int,
        finalScale: Float, abort: () -> Boolean
    ): Bitmap? {
        // The envelope size is fixed and independent of genW and genH.
        val envW = 720
        val envH = 1280
        // 1) Canvas and mask at model resolution, with the reference resized
        //    to the centre hole's size.
        val hole = LocalGenMath.holePx(genW, genH, finalScale)
        val refReduced = LocalGenMath.resize(ref, refW, refH, hole.w, hole.h)
        val canvas = LocalGenMath.buildCanvas(genW, genH, hole, refReduced)
        val mask = LocalGenMath.buildMask(genW, genH, hole)
        // 2) Inference: NCHW canvas plus mask in, NCHW output at input dims.
        val modelOut = eng.run(LocalGenMath.toNchw(canvas, genW, genH), mask, genW, genH)
        // Checked right after inference, so aborted work skips all post-processing.
        if (abort()) return null
        // For genW=512 and genH=512 this expects 786432 values. A mismatch throws, and prepare()
        // catches it and fails over.
        require(modelOut.size == 3 * genW * genH) { "unexpected model output size ${modelOut.size}" }
        val full = LocalGenMath.fromNchw(modelOut, genW, genH)
        // 3) Known-pixel restore.
        LocalGenMath.restoreKnown(full, canvas, mask)
        // 4) Blur, then upscale to the fixed 720x1280 envelope.
        val cover = LocalGenMath.resize(LocalGenMath.blur(full, genW, genH, BLUR_RADIUS), genW, genH, envW, envH)
        // 5) Punch the centre hole into the envelope.
        LocalGenMath.punchHole(cover, envW, LocalGenMath.holePx(envW, envH, finalScale))
        // Checked again before allocating the bitmap.
        if (abort()) return null
        return Bitmap.createBitmap(cover, envW, envH, Bitmap.Config.ARGB_8888)
    }

    companion object {
        /**
         * Applied at model resolution before upscaling, so the visible blur grows with the scale.
         * For example, 3 px at genW 360 spans about 6 px across the 720-wide envelope.
         */
        const val BLUR_RADIUS = 3
    }
}
