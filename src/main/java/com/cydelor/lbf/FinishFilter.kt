/*
 * Grades the previous filter's texture in a single full-screen draw into the render handler's
 * framebuffer. The colour math runs in a fragment shader; the class only binds inputs and uploads
 * uniforms. params, bypass, mono and seedKey are volatile so another thread can replace them, and
 * draw() reads params and bypass once so each frame uses one consistent set. initGlFilter must run
 * on the GL thread before draw(), because it builds the program that draw() binds. Grain changes
 * from frame to frame because draw() advances tickId before reading the seed, unless seedKey
 * supplies its own key.
 */
package com.cydelor.lbf

import android.content.Context
import android.opengl.GLES20
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender
import com.pedro.encoder.utils.gl.GlUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Final per-pixel polish pass on the GPU: exposure, white balance, contrast, highlight roll-off,
 * saturation, vibrance, gamma, optional mono and luma grain over the previous texture.
 * Colour-neutral params (or bypass) draw with the neutral set.
 */
class FinishFilter : BaseFilterRender() {

    /** params for the current frame; written by render thread, read at draw() */
    @Volatile var params: FloatArray = Look.effective(Look.BUILT_IN["Natural"]!!, 1f)
    /** When set, the pass draws with the neutral params and without mono. */
    @Volatile var bypass: Boolean = false

    /**
     * When set, its result replaces tickId as the grain seed key, so the noise follows an outside
     * counter instead of the draw count.
     */
    @Volatile
    var seedKey: (() -> Long)? = null

    /**
     * Advanced once at the start of each draw(). Only this class writes it.
     */
    @Volatile
    var tickId: Long = 0
        private set

    private var prog = 0
    private var aPos = 0
    private var aTex = 0

    /**
     * Caches uniform locations by name. Locations belong to one program, so the cache is cleared
     * whenever prog is rebuilt.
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
        // GL reads vertex data straight from this buffer, so it must be direct and in native byte
        // order. It holds 20 floats × 4 bytes = 80 bytes.
        squareVertex = ByteBuffer.allocateDirect(quad.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        squareVertex.put(quad).position(0)
    }

    /**
     * The first lookup of a name asks GL and caches the answer. A name the program lacks caches
     * -1, and GL ignores uniform writes to location -1.
     */
    private fun u(n: String): Int = loc.getOrPut(n) { GLES20.glGetUniformLocation(prog, n) }

    /** Grain seed: from [seedKey] when set, else from the per-draw tick counter. */
    fun getSeed(): Float = seedOf(seedKey?.invoke() ?: tickId)

    override fun initGlFilter(context: Context) {
        prog = GlUtil.createProgram(VERT, FRAG)
        aPos = GLES20.glGetAttribLocation(prog, "aPosition")
        aTex = GLES20.glGetAttribLocation(prog, "aTextureCoord")
        // Drops locations cached against the previous program, so u() queries the new one.
        loc.clear()
    }

    override fun draw() {
        // Advanced before getSeed() runs, so every frame gets a fresh grain pattern.
        tickId++
        val current = params
        val bypassed = bypass
        // Bypass, or params that Look reports as colour-neutral, swap in the whole NEUTRAL array.
        // Grain amount and grain size are then read from NEUTRAL too.
        val p = if (bypassed || Look.isColorNeutral(current)) NEUTRAL else current
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderHandler.fboId[0])
        GLES20.glViewport(0, 0, width, height)
        GLES20.glUseProgram(prog)

        squareVertex.position(0)
        // The stride of 20 bytes is five floats per vertex. Position reads x, y, z from offset 0.
        GLES20.glVertexAttribPointer(aPos, 3, GLES20.GL_FLOAT, false, 20, squareVertex)
        GLES20.glEnableVertexAttribArray(aPos)
        // Moving the buffer to float 3 makes the texture pointer start at s, t of the first
        // vertex.
        squareVertex.position(3)
        GLES20.glVertexAttribPointer(aTex, 2, GLES20.GL_FLOAT, false, 20, squareVertex)
        GLES20.glEnableVertexAttribArray(aTex)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previousTexId)
        // The sampler points at unit 0, which matches the glActiveTexture call above.
        GLES20.glUniform1i(u("uTex"), 0)

        GLES20.glUniform1f(u("uExpo"), p[Look.idx("exposure")])
        GLES20.glUniform1f(u("uTemp"), p[Look.idx("temperature")])
        GLES20.glUniform1f(u("uTint"), p[Look.idx("tint")])
        GLES20.glUniform1f(u("uCon"), p[Look.idx("contrast")])
        GLES20.glUniform1f(u("uRoll"), p[Look.idx("rolloff")])
        GLES20.glUniform1f(u("uSat"), p[Look.idx("saturation")])
        GLES20.glUniform1f(u("uVib"), p[Look.idx("vibrance")])
        GLES20.glUniform1f(u("uGamma"), p[Look.idx("gamma")])
        // The shader skips grain entirely when this product is 0 or less.
        GLES20.glUniform1f(u("uGrain"), Look.grainAmp(p[Look.idx("grain")]) * GRAIN_AMP)
        // Grain cells scale with output width against a 720-wide reference. For example, grainSize
        // 1.5 at width 1080 gives 2.25-pixel cells. The floor of 1 keeps cells at least one pixel
        // wide.
        GLES20.glUniform1f(u("uGrainPx"), maxOf(1f, p[Look.idx("grainSize")] * width / 720f))
        GLES20.glUniform1f(u("uSeed"), getSeed())
        // Bypass suppresses mono even when mono is set.
        GLES20.glUniform1f(u("uMono"), if (mono && !bypassed) 1f else 0f)

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

        GLES20.glDisableVertexAttribArray(aPos)
        GLES20.glDisableVertexAttribArray(aTex)
        // Restores the default framebuffer so later GL calls do not draw into this pass's FBO.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    override fun release() {
        if (prog != 0) GLES20.glDeleteProgram(prog)
        // Zeroing prog makes a second release() skip the delete.
        prog = 0
    }

    override fun disableResources() {}
    /**
     * draw() is overridden in full, so nothing is left for this hook to do.
     */
    override fun drawFilter() { /* draw() does all the work */ }

    /** Renders as Rec.709 luma after the grade; ignored while bypassed. */
    @Volatile var mono: Boolean = false

    /**
     * In the shader's roll-off, luma l = 0.86 with uRoll = 1 gives x = 0.5 and l1 = 0.72 + 0.14 /
     * 1.3 ≈ 0.828. Scaling RGB by l1 / l keeps channel ratios, so hue is unchanged. Grain strength
     * is weighted by 0.55 + 1.8·lum·(1−lum), which is 1.0 at mid-grey and 0.55 at black or white.
     */
    companion object {
        /**
         * Takes each parameter's neutral value, or its default when it has no neutral.
         */
        private val NEUTRAL = FloatArray(Look.N) { i -> Look.PARAMS[i].neutral ?: Look.PARAMS[i].def }
        /**
         * The modulo keeps the float small and the seed cyclic. For example, tick 1000 → 3 → 3 ×
         * 0.6180339 ≈ 1.854.
         */
        fun seedOf(tick: Long): Float = (tick % 997) * 0.6180339f
        /** Grain amplitude scale applied to the `grain` param (in luma, strongest in midtones). */
        const val GRAIN_AMP = 0.012f

        /**
         * Passes the quad corners through unchanged and hands the texture coordinate to the
         * fragment shader as v.
         */
        internal const val VERT = """
attribute vec4 aPosition;
attribute vec2 aTextureCoord;
varying vec2 v;
void main() { gl_Position = aPosition; v = aTextureCoord; }
"""

        // Exposure → white balance → contrast → roll-off → saturation/vibrance → gamma → mono → grain.
        private const val FRAG = """
precision highp float;
uniform sampler2D uTex;
uniform float uExpo, uTemp, uTint, uCon, uRoll, uSat, uVib, uGamma, uGrain, uGrainPx, uSeed, uMono;
varying vec2 v;
const vec3 W = vec3(0.2126, 0.7152, 0.0722);
float hash(vec2 p) { return fract(sin(dot(p, vec2(12.9898, 78.233)) + uSeed) * 43758.5453); }
void main() {
  vec3 c = texture2D(uTex, v).rgb;
  c *= exp2(uExpo);
  // white balance: + warmth lifts red / drops blue; + tint pushes magenta (drops green)
  c *= vec3(1.0 + 0.20 * uTemp + 0.05 * uTint, 1.0 - 0.10 * uTint, 1.0 - 0.20 * uTemp + 0.05 * uTint);
  c = (c - 0.5) * uCon + 0.5;
  float l = dot(c, W);
  if (uRoll > 0.0 && l > 0.72) {              // hue-preserving soft shoulder above the knee
    float x = (l - 0.72) / 0.28;
    float l1 = 0.72 + 0.28 * x / (1.0 + 0.6 * uRoll * x);
    c *= l1 / l;
  }
  c = clamp(c, 0.0, 1.0);
  l = dot(c, W);
  c = mix(vec3(l), c, uSat);
  float chroma = max(c.r, max(c.g, c.b)) - min(c.r, min(c.g, c.b));
  // vibrance rolls off on already-vivid colours and fades in the shadows (no chroma-noise boost)
  c = mix(vec3(l), c, 1.0 + uVib * (1.0 - chroma) * smoothstep(0.04, 0.25, l));
  c = pow(clamp(c, 0.0, 1.0), vec3(1.0 / uGamma));
  if (uMono > 0.5) c = vec3(dot(c, W));                                     // Rec.709 luma, after grade, before (grayscale) grain
  if (uGrain > 0.0) {
    float g = hash(floor(gl_FragCoord.xy / uGrainPx)) - 0.5;
    float lum = dot(c, W);
    c += vec3(g * 2.0 * uGrain * (0.55 + 0.45 * 4.0 * lum * (1.0 - lum)));   // luma grain, strongest in midtones
  }
  gl_FragColor = vec4(clamp(c, 0.0, 1.0), 1.0);
}
"""
    }
}
