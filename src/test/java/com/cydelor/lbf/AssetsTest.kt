/*
 * Robolectric checks of bundled assets. Every SceneStyle with a frame id must prepare through
 * PhotoFrameSource into a frame that validates. MemoryUniverseOverlay must answer its page, script
 * and album catalog through its WebView client's request interception. Each shader must be GLSL ES
 * 100 source that glslangValidator accepts. The overlay test publishes one video first, so the
 * catalog holds a single item in slot 1.
 */
package com.cydelor.lbf

import android.app.Activity
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.cydelor.lbf.stubs.MediaStoreStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AssetsTest {
    @Test fun everyPhotoStyleLoadsAFrameThatValidates() {
        val src = PhotoFrameSource(RuntimeEnvironment.getApplication())
        for (style in SceneStyle.values().filter { it.frameId != null }) {
            var result: SceneResult? = null
            src.prepare(SceneRequest(1L, style, 1f), true) { result = it }
            // prepare answers through its callback, so pump keeps running until result has been
            // set.
            pump { result != null }
            val asset = (result as? SceneResult.Ready)?.asset ?: error("${style.frameId}: ${(result as? SceneResult.Failed)?.reason}")
            assertTrue(style.frameId, asset.validate())
        }
    }

    @Test fun overlayServesPageAndCatalog() {
        MediaStoreStandIn.register()
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val repo = AlbumRepository(act)
        repo.publishVideo(File(act.cacheDir, "v.mp4").apply { writeBytes(ByteArray(8)) })
        val overlay = MemoryUniverseOverlay(act, repo) {}
        overlay.show()
        val web = overlay.getChildAt(0) as WebView
        val client = shadowOf(web).webViewClient
        // A bare GET for a path on the lbf.universe host; the !! makes any path the client does
        // not intercept fail the test.
        fun get(path: String) = client.shouldInterceptRequest(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://lbf.universe$path")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })!!
        val page = get("/index.html")
        assertEquals(200, page.statusCode)
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.reader().readText().contains("app.js"))
        assertEquals("text/javascript", get("/app.js").mimeType)
        val cat = get("/catalog.json")
        assertEquals("application/json", cat.mimeType)
        assertTrue(Regex("""\{"album":"My Album","maxSlot":1,"items":\[\{"slot":1,"type":"video",.*]}""")
            .matches(cat.data.reader().readText()))
    }

    @Test fun everyShaderCompilesAsGlslEs() {
        // The path is relative to the working directory, so this runs from the module root;
        // exactly 12 shaders are expected, taken in name order.
        val files = File("src/main/assets/shaders").listFiles()!!.sorted()
        assertEquals(12, files.size)
        for (f in files) {
            assertTrue(f.name, f.readText().startsWith("#version 100\n"))
            // glslangValidator has to be on the PATH; its merged output goes into the failure
            // message for any non-zero exit code.
            val p = ProcessBuilder("glslangValidator", f.path).redirectErrorStream(true).start()
            val out = p.inputStream.reader().readText()
            assertEquals(f.name + ": " + out, 0, p.waitFor())
        }
    }
}
