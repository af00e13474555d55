/*
 * Feeds two seconds of a 300 Hz, 16-bit tone through an enabled VoiceChain with ratio 2, in
 * 960-frame blocks. It then decodes the output and expects its spectral peak within 6 Hz of 600
 * and a level above −20 dB.
 */
package com.cydelor.lbf

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI
import kotlin.math.sin

// Robolectric, like the other tests that load libminivoice, so that one class loader holds it.
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    @Test fun enabledChainShiftsPcmTone() {
        val sr = 48000
        val chain = VoiceChain(sr, NativeTransposer.forVoice(sr, 8192))
        chain.enabled = true
        chain.targetRatio = 2f
        val out = FloatArray(2 * sr)
        var i = 0
        while (i < out.size) {
            val buf = ByteArray(1920)   // 960 frames of 16-bit little-endian PCM
            for (k in 0 until 960) {
                val v = (8000 * sin(2 * PI * 300.0 * (i + k) / sr)).toInt()
                buf[2 * k] = v.toByte(); buf[2 * k + 1] = (v shr 8).toByte()
            }
            val res = chain.process(buf)
            // Rebuilds each signed sample from the masked low byte and the high byte, then scales
            // it to −1..1.
            for (k in 0 until 960) out[i + k] = ((res[2 * k + 1].toInt() shl 8) or (res[2 * k].toInt() and 0xff)).toShort() / 32768f
            i += 960
        }
        chain.release()
        assertEquals(600.0, Spectrum.peakHz(out, sr), 6.0)
        assertTrue(Spectrum.rmsDb(out, sr) > -20.0)
    }
}
