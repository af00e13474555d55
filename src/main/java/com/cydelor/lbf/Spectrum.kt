/*
 * Estimates the strongest frequency and the loudness of an audio sample buffer. peakHz windows the
 * last size samples and runs the private in-place FFT. It then picks the largest magnitude bin and
 * refines it between bins with a parabola. rmsDb is independent and works on the same kind of
 * buffer.
 */
package com.cydelor.lbf

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.sin

/** FFT peak picking. */
object Spectrum {

    /**
     * Dominant tone of [x]: Hann window + radix-2 FFT over the trailing [size] samples, peak
     * bin parabolically interpolated.
     */
    fun peakHz(x: FloatArray, sampleRate: Int, size: Int = 16384): Double {
        val n = size
        val re = DoubleArray(n); val im = DoubleArray(n)
        // Only the last n samples are used, so x must hold at least size samples; size must be a
        // power of two for fft.
        val off = x.size - n
        for (i in 0 until n) {
            // Hann taper, zero at both ends, which reduces leakage so the peak bin stands out.
            re[i] = x[off + i] * (0.5 - 0.5 * cos(2.0 * PI * i / (n - 1))) // Hann
        }
        fft(re, im)
        var best = 1; var bestM = 0.0
        val half = n / 2
        // Only bins below n/2 are kept, since a real input gives a mirrored upper half.
        val mag = DoubleArray(half) { hypot(re[it], im[it]) }
        // The search skips bin 0 (DC) and the last kept bin, so best always has a neighbour on
        // each side for the interpolation.
        for (k in 1 until half - 1) if (mag[k] > bestM) { bestM = mag[k]; best = k }
        val a = mag[best - 1]; val b = mag[best]; val c = mag[best + 1]
        // Offset of the fitted parabola's vertex from best, in bins.
        val delta = 0.5 * (a - c) / (a - 2 * b + c) // parabola vertex vs neighbors
        // Example: 48000 Hz, n 16384, best 100, delta 0.25 gives 48000·100.25/16384 ≈ 293.7 Hz.
        return sampleRate * (best + delta) / n
    }

    /** RMS power (dB) of [x] from [from] to the end. */
    fun rmsDb(x: FloatArray, from: Int): Double {
        var s = 0.0
        for (i in from until x.size) s += x[i].toDouble() * x[i]
        // The 1e-20 keeps log10 finite on silence, giving -200 dB for an all-zero tail.
        return 10 * log10(s / (x.size - from) + 1e-20)
    }

    /** In-place iterative radix-2 FFT. */
    private fun fft(re: DoubleArray, im: DoubleArray) {
        val n = re.size
        var j = 0
        // Bit-reversal permutation: j tracks i with its bits reversed, and swapping only when i <
        // j moves each pair once.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        // Butterfly stages double len from 2 up to n, each combining pairs of half-length
        // transforms.
        var len = 2
        while (len <= n) {
            val ang = -2.0 * PI / len
            var i = 0
            while (i < n) {
                for (k in 0 until len / 2) {
                    // Twiddle factor e^(-2πik/len), recomputed per butterfly.
                    val wRe = cos(k * ang); val wIm = sin(k * ang)
                    val uRe = re[i + k]; val uIm = im[i + k]
                    val vRe = re[i + k + len / 2] * wRe - im[i + k + len / 2] * wIm
                    val vIm = re[i + k + len / 2] * wIm + im[i + k + len / 2] * wRe
                    re[i + k] = uRe + vRe; im[i + k] = uIm + vIm
                    re[i + k + len / 2] = uRe - vRe; im[i + k + len / 2] = uIm - vIm
                }
                i += len
            }
            len = len shl 1
        }
    }
}
