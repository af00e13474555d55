/*
 * Wraps a native pitch shifter behind an opaque Long handle: the constructor creates the instance
 * and reads its latency once, setRatio and process forward to it, and release destroys it. Release
 * sets the handle to zero, so process then returns false without calling native code and a second
 * release does nothing.
 */
package com.cydelor.lbf

/**
 * Pitch transposer backed by the native `minivoice` library; the pitch shift is
 * set with [setRatio].
 */
class NativeTransposer(
    sampleRate: Int,
    block: Int,
    interval: Int,
    maxFrames: Int,
) : Transposer {
    /**
     * The native instance is created during construction, so nLatency just below already has a
     * valid handle to query.
     */
    private var handle: Long = nCreate(sampleRate, block, interval, maxFrames)
    override val latency: Int = nLatency(handle)

    override fun setRatio(r: Float) = nSetRatio(handle, r)

    override fun process(input: FloatArray, out: FloatArray, n: Int): Boolean =
        handle != 0L && nProcess(handle, input, out, n)

    override fun release() {
        if (handle != 0L) nDestroy(handle)
        handle = 0L
    }

    companion object {
        /** Non-null if the native library failed to load. */
        val loadError: Throwable? = runCatching { System.loadLibrary("minivoice") }.exceptionOrNull()

        /** Voice-tuned instance: block and interval scaled from their 48 kHz values. */
        fun forVoice(sampleRate: Int, maxFrames: Int): NativeTransposer {
            // Scales 3072 and 768 by sampleRate/48000 using Long math so the product cannot
            // overflow Int, and integer division truncates; at 44100 Hz this gives block 2822 and
            // interval 705.
            val block = (3072L * sampleRate / 48000).toInt()
            val interval = (768L * sampleRate / 48000).toInt()
            return NativeTransposer(sampleRate, block, interval, maxFrames)
        }

        @JvmStatic external fun nCreate(sampleRate: Int, block: Int, interval: Int, maxFrames: Int): Long
        @JvmStatic external fun nSetRatio(h: Long, r: Float)
        @JvmStatic external fun nProcess(h: Long, input: FloatArray, out: FloatArray, n: Int): Boolean
        @JvmStatic external fun nLatency(h: Long): Int
        @JvmStatic external fun nDestroy(h: Long)
    }
}
