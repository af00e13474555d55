/*
 * Turns a frame id into a FrameSet holding frame, blur and mask bitmaps plus a layout read from
 * JSON, recolored to the palette index stored in colors when that index is nonzero. prepare and
 * recolor both queue work on one background thread that calls colored. colored takes the base set
 * from cache or from load, and builds tinted layers once per id and index. Results reach callers
 * through a main-looper Handler. Both caches are read and written only inside blocks synchronized
 * on themselves.
 */
package com.cydelor.lbf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Loads photo frames from assets/frames/<id>/ on a single background thread and keeps
 * small access-ordered caches of base and tinted frame sets. Load failures are reported
 * as [SceneResult.Failed] instead of being thrown.
 */
class PhotoFrameSource(private val ctx: Context) : SceneSource {

    /**
     * With a single worker, queued requests run in order, so a second request for the same id
     * finds the set that the first one cached.
     */
    private val io: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "frame-decode").apply { isDaemon = true } }

    private val main = Handler(Looper.getMainLooper())
    /**
     * Access order (the third argument is true) together with removeEldestEntry keeps at most
     * CACHE sets. With CACHE = 2, loading a third id evicts whichever of the first two was used
     * longer ago.
     */
    private val cache = object : LinkedHashMap<String, FrameSet>(4, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, FrameSet>?) = size > CACHE
    }

    /** Per-frame chosen palette index. */
    val colors = ConcurrentHashMap<String, Int>()

    /**
     * Keys are "id#index". Eviction works as in cache, so of three palette choices only the two
     * used most recently stay tinted.
     */
    private val tinted = object : LinkedHashMap<String, FrameSet>(4, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, FrameSet>?) = size > CACHE
    }

    /** Base + (id,index)-tinted variants, cached. Index 0 = original colors. Throws on bad layout. */
    private fun colored(id: String): FrameSet {
        // A missing id is loaded outside the lock, and any exception from load propagates out of
        // colored.
        val base = synchronized(cache) { cache[id] } ?: load(id).also { f ->
            synchronized(cache) { cache[id] = f }
        }
        // An id with no entry in colors is treated as index 0.
        val idx = MaterialColor.clamp(id, colors[id] ?: 0)
        if (idx == 0) return base
        val tag = "$id#$idx"
        synchronized(tinted) { tinted[tag] }?.let { return it }
        // Setting the top byte to 0xFF makes the palette entry an opaque color.
        val target = 0xFF000000.toInt() or MaterialColor.PALETTES.getValue(id)[idx]
        // The frame is weighted by the mask's red channel (shift 16) and the blur by its green
        // channel (shift 8). Mask and layout are shared with the base set, and sdf is not passed
        // on.
        val set = FrameSet(
            id,
            tint(base.frame, base.mask, 16, target),
            tint(base.blur, base.mask, 8, target),
            base.mask, base.layout,
        )
        synchronized(tinted) { tinted[tag] = set }
        return set
    }

    /** Recolors `src` toward `target` (on the CPU), weighted by the mask channel at `shift`. */
    private fun tint(src: Bitmap, mask: Bitmap, shift: Int, target: Int): Bitmap {
        // The mask is indexed with the same n as src, which relies on the size check in load.
        val n = src.width * src.height
        val px = IntArray(n); src.getPixels(px, 0, src.width, 0, 0, src.width, src.height)
        val mk = IntArray(n); mask.getPixels(mk, 0, mask.width, 0, 0, mask.width, mask.height)
        var sum = 0.0; var cnt = 0          // mean luma under the mask
        // The reference is the mean luma of pixels whose mask red value exceeds 127. For example,
        // two such pixels with luma 0.2 and 0.6 give ref 0.4.
        for (i in 0 until n) if ((mk[i] shr 16 and 0xff) > 127) {
            sum += MaterialColor.luma((px[i] shr 16 and 0xff) / 255f, (px[i] shr 8 and 0xff) / 255f, (px[i] and 0xff) / 255f)
            cnt++
        }
        // If no pixel passes the threshold, mid-grey 0.5 is used.
        val ref = if (cnt > 0) (sum / cnt).toFloat() else 0.5f
        for (i in 0 until n) {
            // The weight comes from the chosen mask channel: 255 gives 1.0 and 0 gives 0.0.
            val a = (mk[i] shr shift and 0xff) / 255f
            px[i] = MaterialColor.recolor(px[i], a, ref, target)
        }
        return Bitmap.createBitmap(px, src.width, src.height, Bitmap.Config.ARGB_8888)
    }

    /** Builds the tinted frame and blur layers in the background and hands them over on the main thread. */
    fun recolor(id: String, done: (Bitmap, Bitmap) -> Unit) {
        io.execute {
            // If colored throws, the task returns early and done is never called.
            val set = runCatching { colored(id) }.getOrNull() ?: return@execute
            main.post { done(set.frame, set.blur) }
        }
    }

    override fun prepare(req: SceneRequest, local: Boolean, done: (SceneResult) -> Unit): Cancelable {
        // Cancelling only suppresses delivery; the load still runs and still fills the caches.
        val cancelled = AtomicBoolean(false)
        val id = req.style.frameId
        io.execute {
            val result: SceneResult = try {
                if (id == null) SceneResult.Failed("Not a photo frame style")
                else {
                    val set = colored(id)
                    SceneResult.Ready(SceneAsset(req.revision, set.frame, req.style, req.finalScale, true, set))
                }
            } catch (e: Throwable) {
                // Catching Throwable turns asset, JSON, size and decode errors alike into Failed.
                // trim removes the trailing space left by an empty message.
                SceneResult.Failed("Frame load failed: ${e.javaClass.simpleName} ${e.message.orEmpty()}".trim())
            }
            // The flag is checked on the main thread just before done, so cancelling on the main
            // thread before this runnable runs always skips done.
            main.post { if (!cancelled.get()) done(result) }
        }
        return Cancelable { cancelled.set(true) }
    }

    private fun load(id: String): FrameSet {
        val dir = "frames/$id"
        // The layout needs w, h, aperture cx/cy/rx/ry and neutral u0/u1. A missing key makes
        // JSONObject throw.
        val lay = ctx.assets.open("$dir/layout.json").bufferedReader().use { it.readText() }
        val j = JSONObject(lay)
        val ap = j.getJSONObject("aperture"); val nu = j.getJSONObject("neutral")
        val layout = FrameLayout(
            id, j.getInt("w"), j.getInt("h"),
            ap.getDouble("cx").toFloat(), ap.getDouble("cy").toFloat(),
            ap.getDouble("rx").toFloat(), ap.getDouble("ry").toFloat(),
            nu.getDouble("u0").toFloat(), nu.getDouble("u1").toFloat(),
        )
        val frame = loadBitmap(dir, "frame.webp", true)
        val blur = loadBitmap(dir, "blur.webp", true)
        // The mask is decoded unpremultiplied so its color channels are not scaled by alpha before
        // they are used as tint weights.
        val mask = loadBitmap(dir, "mask.png", false)
        // check throws IllegalStateException, which prepare reports as Failed.
        check(blur.width == frame.width && blur.height == frame.height &&
              mask.width == frame.width && mask.height == frame.height) { "size mismatch" }
        // sdf.png is optional; a missing or undecodable one leaves it null.
        val sdf = runCatching { loadBitmap(dir, "sdf.png", inputPremultiplied = false) }.getOrNull()
        return FrameSet(id, frame, blur, mask, layout, sdf)
    }

    private fun loadBitmap(dir: String, name: String, inputPremultiplied: Boolean): Bitmap {
        // Decode to ARGB_8888 with the requested premultiplication.
        return ctx.assets.open("$dir/$name").use { s ->
            BitmapFactory.decodeStream(s, null, BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inPremultiplied = inputPremultiplied
            })
        } ?: error("decode $name")
    }

    companion object { private const val CACHE = 2 }
}
