/*
 * Robolectric tests for scene geometry, SceneAsset.validate and LocalGenSceneSource. The source
 * runs an InpaintEngine off the main thread and delivers each SceneResult through the main looper.
 * It turns to a local fallback source when the engine throws, when it outlives timeoutMs, or when
 * prepare is called with local = true. pump and the explicit looper idling advance the main thread
 * while worker threads run.
 */
package com.cydelor.lbf

import android.graphics.Bitmap
import android.graphics.Bitmap.Config.ARGB_8888
import android.graphics.RectF
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

private const val OPAQUE = 0xFF336699.toInt()

/** A [w]x[h] bitmap, opaque except where [open] says. */
private fun bmp(w: Int, h: Int, open: (Int, Int) -> Boolean) =
    Bitmap.createBitmap(IntArray(w * h) { if (open(it % w, it / w)) 0 else OPAQUE }, w, h, ARGB_8888)

/**
 * Pixels are transparent exactly where their centres fall inside the SceneGeometry hole for that
 * scale, plus wherever extra is true.
 */
private fun holed(w: Int, h: Int, scale: Float, extra: (Int, Int) -> Boolean = { _, _ -> false }) =
    SceneGeometry.hole(w, h, scale).let { r -> bmp(w, h) { x, y -> r.contains(x + 0.5f, y + 0.5f) || extra(x, y) } }

/** Runs the main looper beside the worker threads until [until] holds, for at most 10 s. */
internal fun pump(until: () -> Boolean) {
    // The 10 s limit makes a stuck worker fail the following assertion instead of hanging the
    // test.
    val end = System.currentTimeMillis() + 10_000
    while (!until() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
}

@RunWith(RobolectricTestRunner::class)
class SceneTest {
    private val req = SceneRequest(9L, SceneStyle.CARDBOARD, 0.6f)
    private val results = mutableListOf<SceneResult>()
    private var fallbackCalls = 0
    /**
     * The fallback accepts only local = true. It counts each call and fails at once with reason
     * "procedural", so each test can see how often it was used.
     */
    private val fallback = object : SceneSource {
        override fun prepare(req: SceneRequest, local: Boolean, done: (SceneResult) -> Unit): Cancelable {
            assertTrue(local); fallbackCalls++; done(SceneResult.Failed("procedural")); return Cancelable {}
        }
    }
    /**
     * Delivers a 20×20 opaque reference synchronously.
     */
    private val ref = { cb: (IntArray?, Int, Int) -> Unit -> cb(IntArray(20 * 20) { 0xFF112233.toInt() }, 20, 20) }

    @Test fun geometryHoleAndValidateSampleAlphaInsideAndOut() {
        // For 1000×1000 at scale 0.6 the hole is 600×600. Its top 160 puts the centre at 460,
        // which is 0.46 of the height.
        assertEquals(0.46f, SceneGeometry.centerY(0.6f), 1e-6f)
        val r = SceneGeometry.hole(1000, 1000, 0.6f)
        listOf(RectF(200f, 160f, 800f, 760f).run { listOf(left, top, right, bottom) }, listOf(r.left, r.top, r.right, r.bottom))
            .let { (a, b) -> a.zip(b).forEach { (x, y) -> assertEquals(x, y, 1e-3f) } }
        val asset = { b: Bitmap, f: FrameSet? -> SceneAsset(1, b, SceneStyle.CARDBOARD, 0.6f, false, f).validate() }
        // validate passes only when transparency matches the hole at the asset's own scale. A 0.5
        // hole fails, and so do extra transparent rows at the top.
        assertTrue(asset(holed(100, 200, 0.6f), null))
        assertFalse(asset(holed(100, 200, 0.5f), null))
        assertFalse(asset(holed(100, 200, 0.6f) { _, y -> y < 3 }, null))
        // The frame bitmap has a transparent disc of radius 8 centred at (25, 20), which is 0.4 of
        // the height. The layout's cy of 0.4 matches it; 0.8 does not. A frame bitmap without
        // hasAlpha is rejected.
        val frame = { alpha: Boolean, cy: Float ->
            val f = bmp(50, 50) { x, y -> (x - 25) * (x - 25) + (y - 20) * (y - 20) < 64 }.apply { setHasAlpha(alpha) }
            FrameSet("f", f, f, f, FrameLayout("f", 50, 50, 0.5f, cy, 0.2f, 0.2f, 0f, 1f))
        }
        val plain = bmp(4, 4) { _, _ -> false }
        assertTrue(asset(plain, frame(true, 0.4f)))
        assertFalse(asset(plain, frame(true, 0.8f)))
        assertFalse(asset(plain, frame(false, 0.4f)))
    }

    @Test fun localGenFillsAroundTheReferenceAndItsAssetValidates() {
        var maskOn = -1
        val eng = object : InpaintEngine {
            override fun run(image: ByteArray, mask: ByteArray, w: Int, h: Int): ByteArray {
                assertEquals(3 * w * h, image.size); maskOn = mask.count { it == 0xFF.toByte() }; return image
            }
            override fun cancel() {}
        }
        val src = LocalGenSceneSource({ eng }, ref, fallback, 36, 64)
        src.prepare(req, false) { results += it }
        pump { results.isNotEmpty() }
        val a = (results.single() as SceneResult.Ready).asset
        // The 36×64 working size comes back as a 720×1280 bitmap, 20× larger, carrying the
        // request's revision 9.
        assertEquals(listOf<Any>(9L, 720, 1280, true), listOf(a.revision, a.bitmap.width, a.bitmap.height, a.local))
        assertTrue(a.validate())
        // The mask handed to the engine has exactly the hole area at the working size set to 0xFF.
        assertEquals(LocalGenMath.holePx(36, 64, 0.6f).run { w * h }, maskOn)
        // local = true goes straight to the fallback, without running the engine.
        src.prepare(req, true) { results += it }
        assertEquals(1, fallbackCalls)
    }

    @Test fun failingOrHangingEngineFailsOverToTheFallbackOnce() {
        val boom = object : InpaintEngine {
            override fun run(image: ByteArray, mask: ByteArray, w: Int, h: Int): ByteArray = error("boom")
            override fun cancel() {}
        }
        // An exception from the engine ends in a single fallback call.
        LocalGenSceneSource({ boom }, ref, fallback, 36, 64).prepare(req, false) { results += it }
        pump { results.isNotEmpty() }
        assertEquals(1, fallbackCalls)

        val entered = CountDownLatch(1)
        val release = CountDownLatch(1)
        val hung = object : InpaintEngine {
            override fun run(image: ByteArray, mask: ByteArray, w: Int, h: Int): ByteArray {
                entered.countDown(); release.await(); return image
            }
            override fun cancel() = release.countDown()
        }
        LocalGenSceneSource({ hung }, ref, fallback, 36, 64, timeoutMs = 1000).prepare(req, false) { results += it }
        assertTrue(entered.await(10, TimeUnit.SECONDS))
        // The timeout runs on main-looper time: at 999 ms the fallback has not been called.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertEquals(1, fallbackCalls)
        // The last millisecond reaches timeoutMs, which starts the fallback and the engine's
        // cancel. release reaching 0 confirms the cancel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        pump { results.size == 2 }
        assertEquals(0L, release.count)
        // The hung run now returns late. After the looper drains, no third result or extra
        // fallback call may appear.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("procedural", "procedural"), results.map { (it as SceneResult.Failed).reason })
        assertEquals(2, fallbackCalls)
    }
}
