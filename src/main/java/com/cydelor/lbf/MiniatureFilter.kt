/*
 * The first filter of the camera chain. A draw composes a new frame only when the cadence, running
 * at the params' unique fps, says so; otherwise it draws nothing, and the filter's framebuffer
 * still holds the last composed frame, which the next filter reads again. Composing runs the scene
 * stages on the previous texture, then the tilt-shift pass, then, while a scene is held, the
 * scene composite; each composed frame also hands a small luma thumbnail of the picture it
 * composes from to onLuma. params, scene and snap are volatile so other threads can replace them;
 * draw() reads each once. initGlFilter must run on the GL thread before draw(), because it builds
 * the programs, the scene texture and the intermediate targets that draw() binds.
 */
package com.cydelor.lbf

import android.content.Context
import android.opengl.GLES20
import android.opengl.GLUtils
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender
import com.pedro.encoder.utils.gl.GlUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

/**
 * Tilt-shift miniature on the GPU: blur outside an in-focus band, sharpening inside it, at a
 * motion cadence, with the prepared scene composited around the live picture during a reveal.
 * Blur-neutral params pass the picture through. [clockNs] times the cadence, and its milliseconds
 * are the "now" of the reveal, so the coordinator must run on the same clock.
 */
class MiniatureFilter(
    private val stages: List<SceneStage> = emptyList(),
    private val clockNs: () -> Long = System::nanoTime,
) : BaseFilterRender() {

    /** params for the current frame; written by render thread, read at draw() */
    @Volatile var params: FloatArray = Look.effective(Look.BUILT_IN["Natural"]!!, 1f)

    /** The prepared scene, one that passed validate(); null composites nothing. */
    @Volatile var scene: SceneAsset? = null
    /** The coordinator's current snapshot; the reveal optics are sampled from it. */
    @Volatile var snap: Snap = Snap(VState.SCANNING, 0L, Timeline())
    /** Called on the GL thread with each composed frame's 8-bit Rec. 709 luma, [THUMB_W] wide, rows bottom-up. */
    @Volatile var onLuma: ((luma: ByteArray, w: Int, h: Int) -> Unit)? = null

    /** Render-thread revisions the coordinator's Signals read; -1 until a scene reaches them. */
    @Volatile var uploadedRev = -1L
        private set
    @Volatile var compositeRev = -1L
        private set
    /** The revision whose upload or composite raised a GL error. */
    @Volatile var failedRev = -1L
        private set

    private val cadence = Cadence()
    // Bumped for each composed frame; only draw() writes it.
    @Volatile private var frameId = 0L

    private var prog = 0
    private var sceneProg = 0
    private var aPos = 0
    private var aTex = 0
    private var sPos = 0
    private var sTex = 0
    // [0] the uploaded scene bitmap, [1] the tilt-shift result the composite reads, [2] the luma
    // thumbnail; fbo[i - 1] draws into tex[i].
    private val tex = IntArray(3)
    private val fbo = IntArray(2)
    // The thumbnail's RGBA read back, sized in initGlFilter.
    private var px: ByteBuffer = ByteBuffer.allocateDirect(0)
    // The asset whose bitmap sits in tex[0]; a different one is uploaded at the next composite.
    private var shown: SceneAsset? = null

    /**
     * Caches uniform locations by program and name; cleared whenever the programs are rebuilt.
     */
    private val loc = HashMap<String, Int>()

    init {
        // Interleaved full-screen quad: x, y, z, s, t per vertex (triangle strip)
        val quad = floatArrayOf(
            -1f, -1f, 0f, 0f, 0f,
            1f, -1f, 0f, 1f, 0f,
            -1f, 1f, 0f, 0f, 1f,
            1f, 1f, 0f, 1f, 1f,
        )
        squareVertex = ByteBuffer.allocateDirect(quad.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        squareVertex.put(quad).position(0)
    }

    private fun u(p: Int, n: String): Int = loc.getOrPut("$p $n") { GLES20.glGetUniformLocation(p, n) }

    /** Id of the last composed frame. */
    fun getFrameId(): Long = frameId

    override fun initGlFilter(context: Context) {
        prog = GlUtil.createProgram(FinishFilter.VERT, FRAG)
        aPos = GLES20.glGetAttribLocation(prog, "aPosition")
        aTex = GLES20.glGetAttribLocation(prog, "aTextureCoord")
        sceneProg = GlUtil.createProgram(FinishFilter.VERT, SCENE_FRAG)
        sPos = GLES20.glGetAttribLocation(sceneProg, "aPosition")
        sTex = GLES20.glGetAttribLocation(sceneProg, "aTextureCoord")
        loc.clear()
        GLES20.glGenTextures(3, tex, 0)
        for (t in tex) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        }
        GLES20.glGenFramebuffers(2, fbo, 0)
        // Gives the intermediate target and the thumbnail their storage.
        for ((i, w, h) in listOf(Triple(1, width, height), Triple(2, THUMB_W, thumbH()))) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[i])
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[i - 1])
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, tex[i], 0)
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        px = ByteBuffer.allocateDirect(THUMB_W * thumbH() * 4)
        // A new context holds no upload yet.
        shown = null
        stages.forEach { it.init(width, height) }
    }

    override fun draw() {
        val p = params
        cadence.uniqueFps = p[Look.idx("cadence")]
        // Between ticks nothing is drawn, so the framebuffer shows the last composed frame again.
        if (!cadence.tick(clockNs())) return
        var src = previousTexId
        for (s in stages) src = s.process(src, width, height, FrameMetaBox.latest)
        val a = scene
        miniature(src, if (a == null) renderHandler.fboId[0] else fbo[0], p)
        if (a != null) composite(a)
        onLuma?.let { luma(src, it) }
        frameId++
        // Restores the default framebuffer so later GL calls do not draw into this pass's FBO.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    private fun miniature(src: Int, target: Int, p: FloatArray) {
        begin(target, prog, aPos, aTex)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, src)
        GLES20.glUniform1i(u(prog, "uTex"), 0)
        GLES20.glUniform2f(u(prog, "uSize"), width.toFloat(), height.toFloat())
        GLES20.glUniform1f(u(prog, "uPass"), if (Look.isBlurNeutral(p)) 1f else 0f)
        GLES20.glUniform1f(u(prog, "uFocusY"), p[Look.idx("focusY")])
        GLES20.glUniform1f(u(prog, "uWidth"), p[Look.idx("focusWidth")])
        GLES20.glUniform1f(u(prog, "uFeather"), p[Look.idx("feather")])
        GLES20.glUniform1f(u(prog, "uTop"), p[Look.idx("top")])
        GLES20.glUniform1f(u(prog, "uBottom"), p[Look.idx("bottom")])
        GLES20.glUniform1f(u(prog, "uRadius"), p[Look.idx("radius")])
        GLES20.glUniform1f(u(prog, "uAngle"), Math.toRadians(p[Look.idx("angle")].toDouble()).toFloat())
        GLES20.glUniform1f(u(prog, "uSharp"), p[Look.idx("sharpness")])
        end(aPos, aTex)
    }

    /**
     * Uploads a newly handed asset, then draws the tilt-shift result scaled into the hole under the
     * scene. Each step publishes the asset's revision as done, or as failed on a GL error.
     */
    private fun composite(a: SceneAsset) {
        if (a !== shown) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0])
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, a.bitmap, 0)
            shown = a
            if (GLES20.glGetError() == GLES20.GL_NO_ERROR) uploadedRev = a.revision else failedRev = a.revision
        }
        val o = RevealMath.sample(snap, clockNs() / 1_000_000L)
        begin(renderHandler.fboId[0], sceneProg, sPos, sTex)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[1])
        GLES20.glUniform1i(u(sceneProg, "uTex"), 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0])
        GLES20.glUniform1i(u(sceneProg, "uScene"), 1)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // Texture t runs bottom-up while the bitmap and the hole run top-down.
        GLES20.glUniform2f(u(sceneProg, "uCenter"), SceneGeometry.CX, 1f - SceneGeometry.centerY(a.finalScale))
        GLES20.glUniform2f(u(sceneProg, "uPx"), 1f / width, 1f / height)
        GLES20.glUniform1f(u(sceneProg, "uScale"), o.scale)
        GLES20.glUniform1f(u(sceneProg, "uDefocus"), o.defocus * DEFOCUS_PX)
        end(sPos, sTex)
        if (GLES20.glGetError() == GLES20.GL_NO_ERROR) compositeRev = a.revision else failedRev = a.revision
    }

    /** The picture's aspect at [THUMB_W] wide. */
    private fun thumbH() = THUMB_W * height / width

    /** Draws [src] unchanged into the thumbnail, reads it back and hands its luma to [cb]. */
    private fun luma(src: Int, cb: (ByteArray, Int, Int) -> Unit) {
        val h = thumbH()
        begin(fbo[1], prog, aPos, aTex)
        GLES20.glViewport(0, 0, THUMB_W, h)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, src)
        GLES20.glUniform1f(u(prog, "uPass"), 1f)
        end(aPos, aTex)
        GLES20.glReadPixels(0, 0, THUMB_W, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, px)
        fun c(i: Int) = (px.get(i).toInt() and 0xFF).toFloat()
        val luma = ByteArray(THUMB_W * h) { Look.luma709(c(4 * it), c(4 * it + 1), c(4 * it + 2)).roundToInt().toByte() }
        cb(luma, THUMB_W, h)
    }

    private fun begin(target: Int, program: Int, pos: Int, uv: Int) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target)
        GLES20.glViewport(0, 0, width, height)
        GLES20.glUseProgram(program)
        // The stride of 20 bytes is five floats per vertex: x, y, z at float 0, s, t at float 3.
        squareVertex.position(0)
        GLES20.glVertexAttribPointer(pos, 3, GLES20.GL_FLOAT, false, 20, squareVertex)
        GLES20.glEnableVertexAttribArray(pos)
        squareVertex.position(3)
        GLES20.glVertexAttribPointer(uv, 2, GLES20.GL_FLOAT, false, 20, squareVertex)
        GLES20.glEnableVertexAttribArray(uv)
    }

    private fun end(pos: Int, uv: Int) {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(pos)
        GLES20.glDisableVertexAttribArray(uv)
    }

    override fun release() {
        if (prog != 0) GLES20.glDeleteProgram(prog)
        if (sceneProg != 0) GLES20.glDeleteProgram(sceneProg)
        prog = 0
        sceneProg = 0
        // GL ignores the name 0, so a second release() deletes nothing.
        GLES20.glDeleteTextures(3, tex, 0)
        GLES20.glDeleteFramebuffers(2, fbo, 0)
        tex.fill(0)
        fbo.fill(0)
        shown = null
        stages.forEach { it.release() }
    }

    override fun disableResources() {}
    /**
     * draw() is overridden in full, so nothing is left for this hook to do.
     */
    override fun drawFilter() { /* draw() does all the work */ }

    companion object {
        /** Live-picture blur radius in px at defocus 1. */
        const val DEFOCUS_PX = 12f
        /** Width of the luma thumbnail handed to onLuma, in px. */
        const val THUMB_W = 16

        // Distance d from the band's centre line through (0.5, focusY), in picture heights with y
        // down, across the line tilted by uAngle. Outside the band (feathered) a 24-tap disc blurs
        // up to uRadius px, scaled by uTop above and uBottom below; inside it an unsharp mask
        // against the 4-neighbour mean applies uSharp. Alpha passes through for later stages.
        private const val FRAG = """
precision highp float;
uniform sampler2D uTex;
uniform vec2 uSize;
uniform float uPass, uFocusY, uWidth, uFeather, uTop, uBottom, uRadius, uAngle, uSharp;
varying vec2 v;
void main() {
  vec4 c = texture2D(uTex, v);
  if (uPass > 0.5) { gl_FragColor = c; return; }
  vec2 p = vec2((v.x - 0.5) * uSize.x / uSize.y, 1.0 - v.y - uFocusY);
  float d = dot(p, vec2(-sin(uAngle), cos(uAngle)));
  float w = smoothstep(0.5 * uWidth, 0.5 * uWidth + uFeather, abs(d));
  float r = w * (d < 0.0 ? uTop : uBottom) * uRadius;
  vec3 acc = c.rgb;
  for (int i = 1; i < 24; i++) {
    float f = float(i);
    acc += texture2D(uTex, v + vec2(cos(f * 2.39996), sin(f * 2.39996)) * r * sqrt(f / 23.0) / uSize).rgb;
  }
  vec2 px = 1.0 / uSize;
  vec3 n = 0.25 * (texture2D(uTex, v + vec2(px.x, 0.0)).rgb + texture2D(uTex, v - vec2(px.x, 0.0)).rgb
    + texture2D(uTex, v + vec2(0.0, px.y)).rgb + texture2D(uTex, v - vec2(0.0, px.y)).rgb);
  gl_FragColor = vec4(clamp(acc / 24.0 + (c.rgb - n) * uSharp * (1.0 - w), 0.0, 1.0), c.a);
}
"""

        // The live picture shrinks by uScale about the hole centre and is softened by a 12-tap
        // disc of uDefocus px; the scene (premultiplied, flipped to top-down) covers it by alpha.
        private const val SCENE_FRAG = """
precision highp float;
uniform sampler2D uTex, uScene;
uniform vec2 uCenter, uPx;
uniform float uScale, uDefocus;
varying vec2 v;
void main() {
  vec2 q = uCenter + (v - uCenter) / uScale;
  vec3 live = vec3(0.0);
  for (int i = 0; i < 12; i++) {
    float f = float(i);
    live += texture2D(uTex, q + vec2(cos(f * 2.39996), sin(f * 2.39996)) * uDefocus * sqrt(f / 11.0) * uPx).rgb;
  }
  vec4 s = texture2D(uScene, vec2(v.x, 1.0 - v.y));
  gl_FragColor = vec4(live / 12.0 * (1.0 - s.a) + s.rgb, 1.0);
}
"""
    }
}
