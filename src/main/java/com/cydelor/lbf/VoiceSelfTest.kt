/*
 * Runs an on-device check of the voice pitch-shift path and returns a multi-line report headed by
 * a PASS or FAIL verdict. run reads latency from a probe transposer, then sends a 100 Hz tone
 * through a fresh transposer at every octave step and at +4 semitones, comparing the spectral peak
 * with the expected frequency. An aliasing check follows. Only the pitch and alias checks clear
 * the shared allOk flag, and the cost line is reported without affecting the verdict.
 */
package com.cydelor.lbf

import kotlin.math.abs
import kotlin.math.sin

/**
 * On-device verification of the voice path: DSP latency, pitch accuracy across the octave range,
 * one speech-friendly point, aliasing and DSP cost. Uses [NativeTransposer] for the shift and
 * [Spectrum] for measurement, feeding the transposer chunk by chunk.
 */
object VoiceSelfTest {

    /**
     * The tone has amplitude 0.3, and its length is sr * seconds truncated, so 1.5 s at 48000 Hz
     * gives 72000 samples.
     */
    private fun tone(hz: Double, sr: Int, seconds: Double): FloatArray =
        FloatArray((sr * seconds).toInt()) { i -> (0.3 * sin(2.0 * kotlin.math.PI * hz * i / sr)).toFloat() }

    /** Push [input] through a fresh transposer chunk-by-chunk and capture the output and the cost as a fraction of real time. */
    private fun runThrough(ratio: Float, input: FloatArray, sr: Int): Pair<FloatArray, Double> {
        val chunk = 1024
        val t = NativeTransposer.forVoice(sr, chunk)
        t.setRatio(ratio)
        val out = FloatArray(input.size)
        val cin = FloatArray(chunk)
        val cout = FloatArray(chunk)
        var i = 0
        val t0 = System.nanoTime()
        // Only whole chunks are processed, and the tail of out stays zero. For example, 72000
        // samples give 70 chunks and leave 320 zeros.
        while (i + chunk <= input.size) {
            System.arraycopy(input, i, cin, 0, chunk)
            t.process(cin, cout, chunk)
            System.arraycopy(cout, 0, out, i, chunk)
            i += chunk
        }
        // Timing covers only the processing loop, and cost is elapsed time over signal duration,
        // so 0.15 s spent on 1.5 s of audio gives 0.1.
        val costSec = (System.nanoTime() - t0) / 1e9
        val realTime = input.size.toDouble() / sr
        t.release()
        return out to (costSec / realTime)
    }

    fun run(sr: Int = 48000): String {
        val sb = StringBuilder()
        // When the native library reported a load error, this returns a single FAIL line and runs
        // no measurement.
        NativeTransposer.loadError?.let { return "FAIL: native DSP did not load: ${it.message}" }

        // --- latency (target ≤ 80 ms) ---
        val probe = NativeTransposer.forVoice(sr, 1024)
        // Latency comes from a separate transposer that is released at once, and it is only
        // reported.
        val lat = probe.latency
        probe.release()
        sb.appendLine("DSP latency: ${lat} samples = ${"%.1f".format(lat * 1000.0 / sr)} ms (target ≤ 80)")

        // --- pitch correctness across the octave range, whole numbers and between ---
        val tone = tone(100.0, sr, 1.5)
        var allOk = true
        var worstCost = 0.0
        var oct = VoiceMath.OCT_MIN
        // The 1e-3 slack keeps the final OCT_MAX step from being lost to float accumulation, so
        // the sweep from 3 to 6 in steps of 0.25 runs 13 times.
        while (oct <= VoiceMath.OCT_MAX + 1e-3f) {
            val ratio = VoiceMath.ratio(false, oct)
            val (out, cost) = runThrough(ratio, tone, sr)
            worstCost = maxOf(worstCost, cost)
            val want = 100.0 * ratio
            val got = Spectrum.peakHz(out, sr)
            // The error is signed and relative to the target. At +3 oct the target is 800 Hz, so a
            // peak at 808 Hz is +1.00% and passes the ±2% limit.
            val errPct = (got - want) / want * 100.0
            val ok = abs(errPct) <= 2.0
            allOk = allOk && ok
            sb.appendLine("+${"%.2f".format(oct)} oct: want ${"%.0f".format(want)} Hz, got ${"%.1f".format(got)} (${"%+.2f".format(errPct)}%) ${if (ok) "OK" else "FAIL"}")
            oct += VoiceMath.STEP
        }
        // one speech-friendly point at +4 st
        run {
            val (out, _) = runThrough(VoiceMath.ratio(true, 4f), tone, sr)
            val want = 100.0 * VoiceMath.ratio(true, 4f)
            val got = Spectrum.peakHz(out, sr)
            val ok = abs(got - want) / want <= 0.02
            allOk = allOk && ok
            sb.appendLine("Speech +4 st: want ${"%.1f".format(want)} Hz, got ${"%.1f".format(got)} ${if (ok) "OK" else "FAIL"}")
        }

        // --- aliasing: ultrasonic content must not fold into the audible band ---
        run {
            // At 48000 Hz, 2 kHz times 16 is 32 kHz, which is above the 24 kHz limit.
            val hi = tone(2000.0, sr, 1.5)
            val (out, _) = runThrough(16f, hi, sr) // +4 octaves maps content above Nyquist
            // Input and output are measured with the same sr / 2 argument, and the output must be
            // more than 30 dB below the input to pass.
            val outDb = Spectrum.rmsDb(out, sr / 2)
            val inDb = Spectrum.rmsDb(hi, sr / 2)
            val diffDb = outDb - inDb
            val ok = diffDb < -30.0
            allOk = allOk && ok
            sb.appendLine("Alias check 2 kHz @+4 oct: output ${"%.1f".format(diffDb)} dB vs input ${if (ok) "OK" else "FAIL (folding?)"}")
        }
        // --- CPU cost: fraction of real time. >50% is suspicious. ---
        sb.appendLine("Worst DSP cost: ${"%.1f".format(worstCost * 100)}% of real time ${if (worstCost < 0.5) "OK" else "HIGH"}")

        val verdict = if (allOk) "VOICE SELF-TEST PASS" else "VOICE SELF-TEST FAIL"
        // The verdict is prepended only after every check has had the chance to clear allOk.
        sb.insert(0, "$verdict\n")
        return sb.toString()
    }
}
