/*
 * Runs an ARCore session on its own thread and renders each camera frame into the encoder's
 * SurfaceTexture, with a depth code in the alpha channel. start() creates the thread, and loop()
 * owns everything after that. The thread builds the EGL context, textures and shader, configures
 * and resumes the session, then repeats update, depth upload, draw and present until running is
 * cleared. After each present it publishes a FrameMeta to FrameMetaBox and replaces status. When
 * the loop ends, the finally block tears everything down on the same thread, and onFailed is
 * called only if an exception ended the loop.
 */
package com.cydelor.lbf

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.view.Surface
import com.google.ar.core.CameraConfig
import com.google.ar.core.CameraConfigFilter
import com.google.ar.core.Config
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.NotYetAvailableException
import com.pedro.encoder.input.sources.video.VideoSource
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.EnumSet
import kotlin.math.max

/**
 * Video source driven by an ARCore session: renders the camera texture onto the output surface with the encoded
 * depth in the alpha channel, and publishes per-frame metadata (intrinsics, pose, depth age) to [FrameMetaBox].
 */
class ArCoreSource(
    private val context: Context,
    private val onFailed: (String) -> Unit,
) : VideoSource() {

    /**
     * Written by start()/stop() on the caller's thread and read by the render thread at each loop
     * check, so it is volatile.
     */
    @Volatile private var running = false
    private var thread: Thread? = null

    /**
     * Replaced as a whole object, never mutated, so readers on other threads always see one
     * consistent snapshot from the render thread.
     */
    @Volatile var status: ArStatus = ArStatus("idle", false, false, 0f, 0f, "")
        private set

    override fun create(width: Int, height: Int, fps: Int, rotation: Int): Boolean = true

    override fun start(surfaceTexture: SurfaceTexture) {
        // The texture is stored before the running check, so calling start() again while running
        // only swaps the stored texture and does not start a second loop.
        setSurfaceTexture(surfaceTexture)
        if (running) return
        // The output is always portrait. For example, a 1920x1080 source gives a 1080x1920 buffer,
        // viewport and display geometry.
        val w = minOf(width, height)
        val h = maxOf(width, height)
        surfaceTexture.setDefaultBufferSize(w, h)
        running = true
        status = ArStatus("starting", false, false, 0f, 0f, "")
        val t = Thread({ loop(surfaceTexture, w, h) }, "lbf-arcore")
        t.start(); thread = t
    }

    override fun stop() {
        running = false
        val t = thread
        // Joining is skipped when stop() runs on the render thread itself, as when onFailed calls
        // back into stop(). Otherwise the wait is capped at 2.5 s, so a blocked update() cannot
        // hang the caller forever.
        if (t != null && t != Thread.currentThread()) runCatching { t.join(2500) }
        thread = null
    }

    override fun release() = stop()
    override fun isRunning(): Boolean = running

    /**
     * Order matters here. The EGL context must be current before any GL call, camTex must exist
     * before setCameraTextureName, and configure must run before resume.
     */
    private fun loop(st: SurfaceTexture, w: Int, h: Int) {
        var egl: Egl? = null
        var session: Session? = null
        var fail: String? = null
        var camTex = 0; var prog = 0
        val depthTex = IntArray(1)
        try {
            egl = Egl(st)
            // EGL context is current on this (creator) thread from here.
            val texArr = IntArray(1)
            GLES20.glGenTextures(1, texArr, 0); camTex = texArr[0]
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, camTex)
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)

            GLES20.glGenTextures(1, depthTex, 0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, depthTex[0])
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)

            // A shader compile or link failure throws, which ends the loop through the catch block
            // with a "failed" status.
            prog = compile(VERT, BLIT_FRAG)
            val aPos = GLES20.glGetAttribLocation(prog, "aPos")
            val aUv = GLES20.glGetAttribLocation(prog, "aUv")
            val uCam = GLES20.glGetUniformLocation(prog, "uCam")
            val uDepth = GLES20.glGetUniformLocation(prog, "uDepth")
            val uDSize = GLES20.glGetUniformLocation(prog, "uDSize")
            val uOn = GLES20.glGetUniformLocation(prog, "uDepthOn")

            val s = Session(context)
            session = s
            // Passes the longest output side as the target camera texture size. This throws when
            // depth is unsupported.
            val desc = configure(s, maxOf(w, h))
            s.setCameraTextureName(camTex)
            s.setDisplayGeometry(Surface.ROTATION_0, w, h)
            FrameMetaBox.reset()
            s.resume()
            status = ArStatus("running $desc", false, false, 0f, 0f, "")

            // Full-screen NDC quad; its texture UVs are computed by ARCore and refreshed when the display geometry changes.
            val ndc = floatBuf(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
            val uv = floatBuf(FloatArray(8))
            // Scratch input for the intrinsics mapping; it is overwritten every frame before use.
            val inPts = floatArrayOf(
                0f, 0f,
                0f, 0f,
                0f, 0f
            )
            var sinceNs = System.nanoTime()
            var frames = 0; var fps = 0f
            val outPts = FloatArray(6)
            val mtx = FloatArray(16)
            var uvReady = false

            // Depth state kept across frames; the last uploaded depth image is reused until a newer one is available.
            var depthBuf: ByteBuffer? = null; var dW = 0; var dH = 0; var wroteDepth = false
            // depthTs falls back to the frame timestamp when the image has none, and feeds the age
            // check. depthImgTs keeps the raw image timestamp for the metadata.
            var depthTs = 0L; var depthImgTs = 0L
            while (running) {
                // Under the BLOCKING update mode set in configure, this waits for a new camera
                // frame, which paces the whole loop.
                val frame = s.update()
                val ts = frame.timestamp
                val cam = frame.camera
                val tracking = cam.trackingState == TrackingState.TRACKING

                // UVs are computed on the first frame and again only after rotation or size
                // changes, since the NDC quad itself never changes.
                if (!uvReady || frame.hasDisplayGeometryChanged()) {
                    frame.transformCoordinates2d(Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, ndc, Coordinates2d.TEXTURE_NORMALIZED, uv)
                    uvReady = true
                }

                // Depth: pack the DEPTH16 image into the two-byte luminance-alpha depth texture.
                try {
                    frame.acquireDepthImage16Bits().use { img ->
                        val plane = img.getPlanes()[0]
                        val dw = img.width; val dh = img.height
                        var buf = depthBuf
                        // Storage is reallocated only when the depth resolution changes.
                        // glTexImage2D with null sizes the texture, and every later frame updates
                        // it in place with glTexSubImage2D.
                        if (buf == null || dw != dW || dh != dH) {
                            val nb = ByteBuffer.allocateDirect(dw * dh * 2).order(ByteOrder.nativeOrder())
                            buf = nb
                            depthBuf = nb
                            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, depthTex[0])
                            // Rows are dw*2 bytes, which is not a multiple of 4 for odd widths.
                            // For example, 161 pixels gives 322 bytes, so alignment 1 keeps rows
                            // from being misread.
                            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
                            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, dw, dh, 0, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, null)
                            dW = dw
                            dH = dh
                        }
                        DepthPlane.pack(plane.getBuffer(), dw, dh, plane.getRowStride(), plane.getPixelStride(), buf)
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, depthTex[0])
                        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
                        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, dw, dh, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, buf)
                        depthTs = if (img.getTimestamp() > 0L) img.getTimestamp() else ts
                        depthImgTs = img.getTimestamp()
                        wroteDepth = true
                    }
                } catch (e: NotYetAvailableException) { /* no depth this frame; keep last */ }

                // Age stays NaN until a depth image has been uploaded. The shader then receives
                // depthOn=false and writes alpha 1.0 everywhere.
                val ageMs = if (wroteDepth) DepthStaleness.ageMs(ts, depthTs) else Float.NaN
                val depthOn = wroteDepth && !DepthStaleness.isStale(ageMs)

                // Draw the camera texture with the depth code in alpha onto the output surface.
                GLES20.glViewport(0, 0, w, h)
                // Blending is off and all channels are writable, so the shader's alpha reaches the
                // surface unchanged.
                GLES20.glDisable(GLES20.GL_BLEND)
                GLES20.glDisable(GLES20.GL_DEPTH_TEST)
                GLES20.glColorMask(true, true, true, true)
                GLES20.glUseProgram(prog)
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, camTex)
                GLES20.glUniform1i(uCam, 0)
                // Unit 0 holds the external camera texture and unit 1 holds the depth texture. The
                // uniforms below point the samplers at those units.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 1)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, depthTex[0])
                GLES20.glUniform1i(uDepth, 1)
                // The shader converts UVs to depth texel centres with uDSize. Clamping to 1 avoids
                // dividing by zero before the first depth upload.
                GLES20.glUniform2f(uDSize, max(dW, 1).toFloat(), max(dH, 1).toFloat())
                GLES20.glUniform1f(uOn, if (depthOn) 1f else 0f)
                ndc.position(0); uv.position(0)
                GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, ndc)
                GLES20.glEnableVertexAttribArray(aPos)
                GLES20.glVertexAttribPointer(aUv, 2, GLES20.GL_FLOAT, false, 0, uv)
                GLES20.glEnableVertexAttribArray(aUv)
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
                GLES20.glDisableVertexAttribArray(aPos); GLES20.glDisableVertexAttribArray(aUv)
                // Switching back to unit 0 leaves the same active unit the next iteration starts
                // with.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
                // Stamps the buffer with the camera timestamp before swapping. A lost surface
                // throws here and ends the loop.
                egl.present(ts)

                // Map the texture intrinsics into view space: the principal point and its unit x/y offsets are transformed
                // and handed to ArFraming to derive intrinsics for the output frame.
                val ti = cam.getTextureIntrinsics()
                val f = ti.focalLength; val pp = ti.principalPoint
                inPts[0] = pp[0]; inPts[1] = pp[1]
                inPts[2] = pp[0] + 1f; inPts[3] = pp[1]
                inPts[4] = pp[0]; inPts[5] = pp[1] + 1f
                frame.transformCoordinates2d(Coordinates2d.TEXTURE_TEXELS, inPts, Coordinates2d.VIEW, outPts)
                val k = ArFraming.intrinsicsInOutput(f[0], f[1], outPts[0], outPts[1], outPts[2], outPts[3], outPts[4], outPts[5], h.toFloat())
                cam.getDisplayOrientedPose().toMatrix(mtx, 0)

                val epoch = FrameMetaBox.epoch
                // mtx is reused every frame, so the metadata gets its own copy. A missing depth
                // age is stored as 9999 and a missing depth timestamp as 0.
                FrameMetaBox.latest = FrameMeta(ts, epoch, w, h, k[0], k[1], k[2], k[3], mtx.copyOf(), floatArrayOf(0f, 1f, 0f), tracking, wroteDepth,
                    if (ageMs.isNaN()) 9999f else ageMs, if (wroteDepth) depthImgTs else 0L)

                frames++
                val now = System.nanoTime()
                // Frames per second is recomputed about once per second. For example, 31 frames
                // over 1.02 s gives about 30.4.
                if (now - sinceNs >= 1_000_000_000L) { fps = frames * 1e9f / (now - sinceNs); frames = 0; sinceNs = now }
                status = ArStatus(
                    state = if (tracking) "tracking" else "searching",
                    tracking = tracking,
                    depthLive = wroteDepth && depthOn,
                    depthAgeMs = if (ageMs.isNaN()) -1f else ageMs,
                    fps = fps,
                    depthSize = if (dW > 0) "${dW}x${dH}" else "",
                )
            }
        } catch (t: Throwable) {
            // Catching Throwable covers both GL and ARCore errors, and the result becomes the
            // message later passed to onFailed.
            fail = t.javaClass.simpleName + (t.message?.let { ": $it" } ?: "")
        } finally {
            // teardown (GL context still current)
            runCatching { session?.pause() }; runCatching { session?.close() }
            FrameMetaBox.reset()
            runCatching { if (prog != 0) GLES20.glDeleteProgram(prog) }
            runCatching { GLES20.glDeleteTextures(1, intArrayOf(camTex), 0); GLES20.glDeleteTextures(1, depthTex, 0) }
            runCatching { egl?.release() }
            // Cleared here as well, so isRunning() reports false after a failure that stop() never
            // saw.
            running = false
            status = ArStatus(if (fail != null) "failed" else "stopped", false, false, 0f, 0f, "")
        }
        // Called after teardown and outside the finally block, so the callback sees the "failed"
        // status with the resources already released.
        if (fail != null) onFailed(fail)
    }

    /**
     * Limits candidates to back-camera 30 fps configs. ArConfigPick receives each config's longest
     * texture side together with the target. A negative index keeps ARCore's default config, and
     * the returned text is shown in the status.
     */
    private fun configure(s: Session, target: Int): String {
        val filter = CameraConfigFilter(s)
            .setFacingDirection(CameraConfig.FacingDirection.BACK)
            .setTargetFps(EnumSet.of(CameraConfig.TargetFps.TARGET_FPS_30))
        val cfgs = s.getSupportedCameraConfigs(filter)
        val idx = ArConfigPick.index(IntArray(cfgs.size) { maxOf(cfgs[it].textureSize.width, cfgs[it].textureSize.height) }, target)
        val desc = if (idx >= 0) { s.setCameraConfig(cfgs[idx]); "cam ${cfgs[idx].textureSize.width}x${cfgs[idx].textureSize.height}@${cfgs[idx].fpsRange.upper}" }
        else "default config"
        // Throws rather than running without depth, so the loop ends as failed with this message.
        if (!s.isDepthModeSupported(Config.DepthMode.AUTOMATIC)) throw IllegalStateException("depth not supported on this phone")
        s.configure(
            Config(s)
                .setUpdateMode(Config.UpdateMode.BLOCKING)
                .setFocusMode(Config.FocusMode.AUTO)
                .setPlaneFindingMode(Config.PlaneFindingMode.DISABLED)
                .setLightEstimationMode(Config.LightEstimationMode.DISABLED)
                .setDepthMode(Config.DepthMode.AUTOMATIC)
        )
        return desc
    }

    /**
     * The buffer is direct and in native byte order, as glVertexAttribPointer client arrays
     * require. Its position is reset so the first read starts at element 0.
     */
    private fun floatBuf(a: FloatArray): FloatBuffer {
        val fb = ByteBuffer.allocateDirect(a.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        fb.put(a); fb.position(0); return fb
    }

    /**
     * Either stage's info log is put into the exception message, so compile and link errors
     * surface through onFailed.
     */
    private fun compile(vs: String, fs: String): Int {
        fun sh(t: Int, src: String): Int {
            val id = GLES20.glCreateShader(t); GLES20.glShaderSource(id, src); GLES20.glCompileShader(id)
            val ok = IntArray(1); GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, ok, 0)
            if (ok[0] == 0) throw IllegalStateException("shader: ${GLES20.glGetShaderInfoLog(id)}")
            return id
        }
        val p = GLES20.glCreateProgram()
        GLES20.glAttachShader(p, sh(GLES20.GL_VERTEX_SHADER, vs))
        GLES20.glAttachShader(p, sh(GLES20.GL_FRAGMENT_SHADER, fs))
        GLES20.glLinkProgram(p)
        val ok = IntArray(1); GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, ok, 0)
        if (ok[0] == 0) throw IllegalStateException("link: ${GLES20.glGetProgramInfoLog(p)}")
        return p
    }

    /** Minimal EGL14 window context. */
    private class Egl(st: SurfaceTexture) {
        /**
         * Created and made current in init, so every GL call must come from the thread that
         * constructed this object.
         */
        private val dpy: EGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        private var ctx: EGLContext = EGL14.EGL_NO_CONTEXT
        private var surf: EGLSurface = EGL14.EGL_NO_SURFACE
        private val window: Surface = Surface(st)

        init {
            try {
                val v = IntArray(2)
                if (!EGL14.eglInitialize(dpy, v, 0, v, 1)) throw IllegalStateException("eglInitialize")
                val attr = intArrayOf(
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                    EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_NONE
                )
                val cfgs = arrayOfNulls<EGLConfig>(16); val n = IntArray(1)
                // eglChooseConfig treats the colour sizes as minimums, so up to 16 matches are fetched
                // and then filtered.
                if (!EGL14.eglChooseConfig(dpy, attr, 0, cfgs, 0, cfgs.size, n, 0) || n[0] <= 0)
                    throw IllegalStateException("no RGBA8888 EGL config")
                val candidates = (0 until n[0]).map { cfgs[it]!! }
                // Only a config with exactly 8 alpha bits is accepted, because the alpha byte carries
                // the depth code.
                val cfg = candidates.firstOrNull { c ->
                    val a = IntArray(1); EGL14.eglGetConfigAttrib(dpy, c, EGL14.EGL_ALPHA_SIZE, a, 0); a[0] == 8
                }
                checkNotNull(cfg) { "no 8-bit-alpha EGL config" }
                ctx = EGL14.eglCreateContext(dpy, cfg, EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
                if (ctx == EGL14.EGL_NO_CONTEXT) throw IllegalStateException("eglCreateContext")
                surf = EGL14.eglCreateWindowSurface(dpy, cfg, window, intArrayOf(EGL14.EGL_NONE), 0)
                if (surf == EGL14.EGL_NO_SURFACE) throw IllegalStateException("eglCreateWindowSurface")
                if (!EGL14.eglMakeCurrent(dpy, surf, surf, ctx)) throw IllegalStateException("eglMakeCurrent")
            } catch (e: Exception) {
                // A failed step still frees the Surface and any context or window surface made so far.
                release(); throw e
            }
        }

        /**
         * The presentation time travels with the frame into the consumer of the SurfaceTexture.
         */
        fun present(tsNs: Long) {
            EGLExt.eglPresentationTimeANDROID(dpy, surf, tsNs)
            if (!EGL14.eglSwapBuffers(dpy, surf)) throw IllegalStateException("eglSwapBuffers (surface lost)")
        }

        fun release() {
            // The context is unbound before the surface and context are destroyed, and the Surface
            // wrapping the texture is released last.
            EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            if (surf != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(dpy, surf)
            if (ctx != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(dpy, ctx)
            window.release()
        }
    }

    /**
     * For lbfCode, z = 1 m gives t = (1 - 0.125) / 3.875 ≈ 0.226, which rounds to 57, so the code
     * is 58/255. At 0.25 m the code is 254/255, and at 8 m, like out-of-range depth, it is 1/255.
     * In the fragment shader, mmAt rebuilds millimetres as alpha*256 + luminance; for example,
     * bytes 3 and 232 give 1000 mm, or 1 m. depthMeters takes the nearest-by-weight valid sample
     * as reference and down-weights neighbours that differ from it by more than 5 % plus 3 cm.
     */
    companion object {
        // Depth-to-alpha code: 1.0 outside 0.25..8 m, otherwise 1..254 (over 255) linear in inverse depth.
        const val ENCODE_GLSL = """
float lbfCode(float z) {
  if (z < 0.25 || z > 8.0) return 1.0;
  float t = (1.0 / z - 0.125) / (4.0 - 0.125);
  return (1.0 + floor(clamp(t, 0.0, 1.0) * 253.0 + 0.5)) / 255.0;
}
"""
        /**
         * Passes the quad's ARCore-computed UVs straight through to the fragment shader.
         */
        const val VERT = """
attribute vec2 aPos;
attribute vec2 aUv;
varying vec2 vT;
void main() { gl_Position = vec4(aPos, 0.0, 1.0); vT = aUv; }
"""
        // Camera RGB with the depth code in alpha; depth is read as millimetres (high byte in alpha, low byte in luminance)
        // and filtered over the 3x3 neighbourhood around the sample.
        const val BLIT_FRAG = """
#extension GL_OES_EGL_image_external : require
precision highp float;
uniform samplerExternalOES uCam;
uniform sampler2D uDepth;
uniform vec2 uDSize;
uniform float uDepthOn;
varying vec2 vT;

float lbfCode(float z) {
  if (z < 0.25 || z > 8.0) return 1.0;
  float t = (1.0 / z - 0.125) / (4.0 - 0.125);
  return (1.0 + floor(clamp(t, 0.0, 1.0) * 253.0 + 0.5)) / 255.0;
}

float mmAt(vec2 q) {
  vec4 t = texture2D(uDepth, (q + 0.5) / uDSize);
  return (floor(t.a * 255.0 + 0.5) * 256.0 + floor(t.r * 255.0 + 0.5)) * 0.001;
}
float depthMeters(vec2 uv) {
  vec2 p = uv * uDSize - 0.5;
  vec2 c = floor(p + 0.5);
  float zr = 0.0; float best = 0.0; float vm = 0.0;
  for (int j = -1; j <= 1; j++) for (int i = -1; i <= 1; i++) {
    vec2 q = c + vec2(float(i), float(j));
    vec2 d = abs(q - p);
    float w = max(0.0, 1.0 - d.x) * max(0.0, 1.0 - d.y);
    float z = mmAt(q);
    if (z > 0.0) { vm += w; if (w > best) { best = w; zr = z; } }
  }
  if (vm < 0.5) return 0.0; // less than half of the bilinear footprint has depth: stays invalid (no hole filling)
  float tol = 0.05 * zr + 0.03;
  float sw = 0.0; float sz = 0.0;
  for (int j = -1; j <= 1; j++) for (int i = -1; i <= 1; i++) {
    vec2 q = c + vec2(float(i), float(j));
    vec2 d = abs(q - p);
    float z = mmAt(q);
    float r = (z - zr) / tol;
    float w = max(0.0, 1.0 - d.x) * max(0.0, 1.0 - d.y) * (z > 0.0 ? 1.0 / (1.0 + r * r * r * r) : 0.0);
    sw += w; sz += w * z;
  }
  return sw > 0.0 ? sz / sw : 0.0;
}
void main() {
  vec3 rgb = texture2D(uCam, vT).rgb;
  float a = 1.0;
  if (uDepthOn > 0.5) a = lbfCode(depthMeters(vT));
  gl_FragColor = vec4(rgb, a);
}
"""
    }
}
