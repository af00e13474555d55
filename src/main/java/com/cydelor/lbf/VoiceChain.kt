/*
 * Processes 16-bit little-endian PCM buffers in place as an audio effect. It decodes the samples
 * to floats, glides a pitch ratio, runs the optional transposer, crossfades its output with a
 * latency-matched dry signal, limits peaks and encodes the result back. enabled, targetRatio,
 * failed and load are volatile so another thread can set or read them while process runs. ratio,
 * mix, gain and the dry delay line carry over between calls, so buffers must arrive in stream
 * order.
 */
package com.cydelor.lbf

import com.pedro.encoder.input.audio.CustomAudioEffect
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class VoiceChain(
    private val sampleRate: Int,
    private val transposer: Transposer?,
    maxFrames: Int = 8192,
) : CustomAudioEffect() {

    /**
     * Read once at construction; the dry delay line is sized from it.
     */
    val latencySamples: Int = transposer?.latency ?: 0
    val latencyMs: Float get() = latencySamples * 1000f / sampleRate

    @Volatile var enabled = false
    /** Pitch ratio to glide toward while [enabled]. The chain slews the active
     *  ratio toward it with a ~70 ms time constant. */
    @Volatile var targetRatio = 16f
    /** True once the transposer reports failure (or was never given): it is not
     *  called again for the rest of the session. */
    @Volatile var failed = transposer == null
        private set

    private var x = FloatArray(maxFrames)
    private var wet = FloatArray(maxFrames)
    /**
     * With latencySamples + 1 slots, each value read back was written latencySamples samples
     * earlier; at latency 0 it is the current sample.
     */
    private val dryLine = FloatArray(latencySamples + 1)   // pre-zeroed dry delay matching the transposer latency
    private var dryPos = 0
    private var ratio = 1f
    private var gain = 1f
    private var mix = 0f            // dry/wet crossfade position, ramps over ~50 ms either way
    private val mixStep = 1f / (sampleRate * 0.050f)
    private val release = 1f - exp(-1f / (sampleRate * 0.100f))
    private var sentRatio = 0f
    /** Smoothed ratio of transposer compute time to audio time. */
    @Volatile var load = 0f
        private set

    override fun process(pcmBuffer: ByteArray): ByteArray {
        val n = pcmBuffer.size / 2
        // The scratch arrays grow to the largest buffer seen and are never shrunk.
        if (n > x.size) { x = FloatArray(n); wet = FloatArray(n) }
        for (i in 0 until n) {
            val lo = pcmBuffer[2 * i].toInt() and 0xff
            val hi = pcmBuffer[2 * i + 1].toInt()
            // Low byte first; toShort sign-extends the 16-bit value before scaling to [-1, 1).
            x[i] = (((hi shl 8) or lo)).toShort() / 32768f
        }

        // geometric glide of the ratio toward the target (~70 ms time constant);
        // snaps once within 0.3 % of it.
        val want = if (enabled) targetRatio else ratio
        // Example: 480 frames at 48 kHz gives slew = 1 − e^(−1/7) ≈ 0.133; while disabled, want
        // equals ratio, so the ratio holds.
        val slew = 1f - exp(-n / (sampleRate * 0.070f))
        ratio = exp(ln(ratio) + (ln(want) - ln(ratio)) * slew)
        if (kotlin.math.abs(want - ratio) < 0.003f * want) ratio = want

        var ok = false
        if (!failed && transposer != null) {
            val t0 = System.nanoTime()

            // A thrown exception counts as failure, like a false return.
            ok = kotlin.runCatching {
                if (kotlin.math.abs(ratio - sentRatio) > 1e-4f) { transposer.setRatio(ratio); sentRatio = ratio }
                transposer.process(x, wet, n)
            }.getOrDefault(false)
            // Compute seconds over buffer seconds, averaged with weight 0.1 per buffer; above 1
            // means slower than real time.
            load = load * 0.9f + (System.nanoTime() - t0) / 1e9f * 0.1f /
                (n.toFloat() / sampleRate)
            if (!ok) failed = true   // latch off
        }

        // dry path delayed by the transposer latency so it lines up with the wet signal
        val CEIL = 0.891f   // -1 dB peak ceiling
        for (i in 0 until n) {
            dryLine[dryPos] = x[i]
            dryPos = (dryPos + 1) % dryLine.size
            val dry = dryLine[dryPos]
            val mx = if (enabled) 1f else 0f
            mix = if (mix < mx) min(mx, mix + mixStep) else max(mx, mix - mixStep)
            // enabled without a working transposer: silence
            var y = if (ok || !enabled) when {
                !ok -> dry                                     // bypass: exact passthrough
                else -> dry * (1f - mix) + wet[i] * mix        // dry/wet crossfade
            } else 0f

            // -1 dB peak limiter with ~100 ms release
            val p = kotlin.math.abs(y) * gain
            // Gain drops at once to put the peak exactly at CEIL, then recovers toward 1 by the
            // release factor each sample.
            gain = if (p > CEIL) CEIL / kotlin.math.abs(y) else gain + (1f - gain) * release
            y *= gain

            val v = (y * 32767f).roundToInt().coerceIn(-32768, 32767)
            pcmBuffer[2 * i] = (v and 0xff).toByte()
            pcmBuffer[2 * i + 1] = (v shr 8).toByte()
        }
        return pcmBuffer
    }

    fun release() { transposer?.release() }
}
