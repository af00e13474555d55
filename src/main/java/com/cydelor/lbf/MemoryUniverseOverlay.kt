/*
 * Hosts a lazily created WebView panel over the activity and answers every request the page makes
 * itself: bundled assets, a catalog JSON built from the album repository, and JPEG thumbnails
 * decoded on a two-thread pool. A catalog request assigns persistent slot numbers to items and
 * publishes a slot-to-item map. Thumbnail requests and the page's open(slot) bridge call both read
 * that map, so they find nothing until the catalog has been fetched. show() loads the page once
 * and afterwards only signals it. hide() and pauseWeb() cancel thumbnail decodes, and a dead
 * renderer tears the WebView down so that the next show() rebuilds it.
 */
package com.cydelor.lbf

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.util.Size
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The Memory Universe overlay panel: a fullscreen WebView whose page, catalog and thumbnails
 * are all served from the synthetic origin `https://lbf.universe`, with a small JS bridge
 * ("LBF") for opening an item and going back.
 */
class MemoryUniverseOverlay(
    private val act: Activity,
    private val repo: AlbumRepository,
    private val onOpenItem: (AlbumRepository.Item) -> Unit
) : FrameLayout(act) {

    /** Reported on show/hide. */
    var onVisibility: ((Boolean) -> Unit)? = null

    companion object {
        const val HOST = "lbf.universe"
        const val ORIGIN = "https://lbf.universe"
        /**
         * Asset paths may hold only letters, digits, underscore, dot, slash and hyphen; asset()
         * also rejects '..'.
         */
        private val SAFE = Regex("[A-Za-z0-9_./-]+")
        /** Every served response tells the WebView not to store it. */
        private val HEADERS = mapOf("Cache-Control" to "no-store")
    }
    private val main = Handler(Looper.getMainLooper())
    private val prefs = act.getSharedPreferences("lbf_universe", Context.MODE_PRIVATE)
    /**
     * Slot assignments are restored from prefs here and rewritten by catalog() whenever assign
     * reports a change.
     */
    private val slots = UniverseSlots(prefs.getString("slots", null))
    /**
     * Replaced whole by catalog() on a request thread and read by the bridge on the main thread,
     * hence volatile; the map is never changed after it is published.
     */
    @Volatile private var bySlot: Map<Int, AlbumRepository.Item> = emptyMap()
    /**
     * teardownWeb resets this, so a rebuilt WebView gets a full load again.
     */
    private var pageUp = false                       // has index.html ever been loaded?

    private var web: WebView? = null
    /**
     * Two threads with an unbounded queue; cancelThumbs clears that queue directly. Idle threads
     * end after 10 s, so an overlay that is dropped with its activity leaves none behind.
     */
    private val thumbPool = ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS, LinkedBlockingQueue())
        .apply { allowCoreThreadTimeOut(true) }
    /** Tracked so cancelThumbs can cancel in-flight decodes. */
    private val pending = ConcurrentHashMap.newKeySet<Future<*>>()
    /** Warm-re-entry thumbs (bounded; cancelled or failed results are never cached). */
    private val thumbs = LruCache<String, ByteArray>(160)

    init {
        setBackgroundColor(Color.BLACK)
        isClickable = true
        visibility = View.GONE
        SafeInsets.pad(this)      // page content never under the notch / cutout
    }
    val isOpen get() = visibility == View.VISIBLE

    @SuppressLint("SetJavaScriptEnabled")
    private fun ensureWeb(): WebView = web ?: WebView(act).apply {
            setBackgroundColor(Color.BLACK)
            settings.apply {
                // JavaScript is needed for the page and the LBF bridge; file, content, DOM storage
                // and database access stay off because all content comes through serve().
                javaScriptEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                domStorageEnabled = false
                databaseEnabled = false
                setCacheMode(WebSettings.LOAD_NO_CACHE)
                setSupportMultipleWindows(false)
                setGeolocationEnabled(false)
                mediaPlaybackRequiresUserGesture = true
            }
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            // Exposes Bridge to the page as window.LBF; only its @JavascriptInterface methods are
            // callable.
            addJavascriptInterface(Bridge(), "LBF")
            webViewClient = object : WebViewClient() {
                // serve() always returns a response, so every request, including the first page
                // load, is answered locally.
                override fun shouldInterceptRequest(v: WebView, r: WebResourceRequest): WebResourceResponse = serve(r)
                override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest) = true   // never navigate away
                override fun onRenderProcessGone(v: WebView, d: RenderProcessGoneDetail): Boolean {
                    // The renderer died; this WebView can't be reused, so drop it and close the
                    // panel instead of letting the app die.
                    main.post { teardownWeb(); hide() }; return true
                }
            }
            // Added once, at creation, filling the overlay; teardownWeb removes it.
            this@MemoryUniverseOverlay.addView(this, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // Cached so later calls return this instance until teardownWeb clears it.
            web = this
        }

    private fun teardownWeb() {
        // Clearing pageUp makes the next show() load index.html into the fresh WebView instead of
        // calling universeShow.
        web?.let { removeView(it); it.destroy() }; web = null; pageUp = false
    }

    fun show() {
        val w = ensureWeb()
        // bringToFront keeps the panel above sibling views added after it.
        visibility = View.VISIBLE; bringToFront()
        // Undoes the onPause from hide() or pauseWeb(); resumeTimers acts on all WebViews in the
        // process.
        w.onResume(); w.resumeTimers()
        // The guard makes the call do nothing if the page has not defined universeShow.
        if (pageUp) w.evaluateJavascript("window.universeShow&&window.universeShow()", null)
        else { pageUp = true; w.loadUrl("$ORIGIN/index.html") }   // full load on first show only
        onVisibility?.invoke(true)
    }

    fun hide() {
        // The warm cache is dropped on hide, so it only serves repeat requests made while the
        // panel stays open.
        cancelThumbs(); thumbs.evictAll()
        // The WebView is only paused, not destroyed, so the loaded page survives until the panel
        // is reopened.
        web?.onPause()
        visibility = View.GONE
        onVisibility?.invoke(false)
    }

    /** Pause the page and drop pending thumbnail work; resume only while the panel is open. */
    fun pauseWeb() { cancelThumbs(); web?.onPause() }
    fun resumeWeb(reload: Boolean) {
        if (!isOpen) return                          // closed panel: nothing to repaint
        web?.onResume()
        // The page decides what a reload means; the call is a no-op if universeReload is
        // undefined.
        if (reload) web?.evaluateJavascript("window.universeReload&&window.universeReload()", null)
    }

    fun onBack(): Boolean {                          // true = consumed
        if (!isOpen) return false
        hide(); return true
    }

    /** Drops queued decodes and cancels the ones in flight. */
    private fun cancelThumbs() {
        // Queued tasks are removed so they never start, but their futures stay in pending and are
        // cancelled below, so a waiting thumb() get() throws and answers 404.
        thumbPool.queue.clear()
        for (f in pending) f.cancel(true)
        // A request thread still inside thumb() also removes its own future in finally, which has
        // no effect after this clear.
        pending.clear()
    }

    // ── origin-scoped request server ─────────────────────────────────────────────
    private fun serve(r: WebResourceRequest): WebResourceResponse {
        val u = r.url
        // Only a GET to the exact origin on the default port is served; any other scheme, host,
        // port or method gets a 404.
        if (r.method != "GET" || u.scheme != "https" || u.host != HOST || u.port != -1)
            return notFound()
        return try {
            when {
                // Fetching the catalog is what refreshes bySlot for later thumb and open calls.
                u.path == "/catalog.json" -> bytes("application/json", catalog().toByteArray())
                // For /thumb/<slot>?s=<px>, a non-numeric slot becomes null and ends in a 404, and
                // a missing or non-numeric s defaults to 256.
                u.path?.startsWith("/thumb/") == true ->
                    thumb(u.path!!.removePrefix("/thumb/").toIntOrNull(), u.getQueryParameter("s")?.toIntOrNull() ?: 256)
                else -> asset(u.path ?: "/")
            }
        } catch (_: Exception) {
            // Any failure is answered as a normal missing resource.
            notFound()
        }
    }

    /** Assigns slots for the current items, persists them when changed, indexes items by slot
     *  for /thumb lookups and returns the catalog JSON (entries in item order). */
    @Synchronized
    private fun catalog(): String = run {
        val items = repo.list()
        // assign takes (id, addedS) pairs; only a true result writes the serialized slots back to
        // prefs.
        if (slots.assign(items.map { it.id to it.addedS })) {
            prefs.edit().putString("slots", slots.serialize()).apply()
        }
        // Built fresh and published whole at the end, so readers never see a half-filled map.
        val m = HashMap<Int, AlbumRepository.Item>()
        // Items that have no slot are left out of both the map and the catalog.
        val entries = items.mapNotNull { item ->
            slots.slotOf(item.id)?.let { slot ->
                m[slot] = item
                UniverseCatalog.Entry(slot, item.video, item.w, item.h, item.durMs, item.addedS)
            }
        }
        bySlot = m
        UniverseCatalog.json(repo.albumName, slots.maxSlot, entries)
    }

    private fun thumb(slot: Int?, sizeRaw: Int): WebResourceResponse {
        // An unknown or unparsable slot answers 404 without using the pool.
        val item = slot?.let { bySlot[it] } ?: return notFound()
        // Clamping also bounds the cache keys: s=2000 becomes 1024, and s=10 becomes 64.
        val s = sizeRaw.coerceIn(64, 1024)
        // The size is part of the key, so the 256 and 512 thumbs of one slot are cached
        // separately.
        val key = "$slot/$s"
        thumbs.get(key)?.let { return bytes("image/jpeg", it) }     // warm re-entry: no decode
        // Decode off the request thread; a decode that takes longer than 15s is cancelled.
        val f = thumbPool.submit<ByteArray> {
            // The thumbnail is requested at s by s, and the bitmap is recycled right after
            // compressing to JPEG quality 82.
            val bmp = act.contentResolver.loadThumbnail(item.uri, Size(s, s), null)
            ByteArrayOutputStream().use { out ->
                bmp.compress(Bitmap.CompressFormat.JPEG, 82, out); bmp.recycle(); out.toByteArray()
            }
        }
        pending += f
        // get blocks this request thread. A timeout, a cancellation by cancelThumbs or a decode
        // exception all give null, a 404 and nothing cached.
        val b = try { f.get(15, TimeUnit.SECONDS) } catch (_: Exception) { f.cancel(true); null }
        finally { pending -= f }
        if (b == null) return notFound()
        thumbs.put(key, b)
        return bytes("image/jpeg", b)
    }

    private fun asset(path: String): WebResourceResponse {
        // The root path maps to index.html; other paths just drop the leading slash.
        val rel = if (path == "/") "index.html" else path.removePrefix("/")
        // For example, 'js/app.js' passes, while 'a/../b' and 'a b.js' are refused.
        if (!rel.matches(SAFE) || ".." in rel) return notFound()
        // Only html, js, mjs, css and png are served; any other extension, or none, gives a 404.
        val mime = when (rel.substringAfterLast('.', "")) {
            "html" -> "text/html"; "js", "mjs" -> "text/javascript"; "css" -> "text/css"
            "png" -> "image/png"; else -> return notFound()
        }
        // A missing asset makes open() throw, and serve() turns that into a 404.
        return WebResourceResponse(mime, "utf-8", 200, "OK", HEADERS, act.assets.open("universe/$rel"))
    }
    private fun bytes(mime: String, b: ByteArray) =
        WebResourceResponse(mime, "utf-8", 200, "OK", HEADERS, ByteArrayInputStream(b))
    private fun notFound() = WebResourceResponse("text/plain", "utf-8", 404, "Not Found", HEADERS, ByteArrayInputStream(ByteArray(0)))

    // ── bridge: page → system ────────────────────────────────────────────────────
    private inner class Bridge {
        @JavascriptInterface fun open(slot: Int) {
            // JavaScript-interface calls arrive on a WebView background thread, so the work is
            // posted to the main thread.
            main.post {
                // A slot that is not in the latest catalog is ignored.
                bySlot[slot]?.let { onOpenItem(it) }
            }
        }
        // Same path as the system back button: hide() runs on the main thread.
        @JavascriptInterface fun back() { main.post { hide() } }
    }
}
