/*
 * Contract for a variable-ratio audio processor: set a ratio, process frame blocks, query latency,
 * then release.
 */
package com.cydelor.lbf

/**
 * Audio processor driven at a variable ratio set through [setRatio].
 */
interface Transposer {
    /** Processes [n] frames from [input] into [out]. */
    fun process(input: FloatArray, out: FloatArray, n: Int): Boolean

    fun setRatio(r: Float)

    val latency: Int

    fun release()
}
