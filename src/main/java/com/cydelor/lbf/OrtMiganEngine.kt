/*
 * Runs an inpainting ONNX model on an image and a mask given as raw uint8 planes and returns the
 * bytes of its first output. The session is built on the first run and reused afterwards. Each run
 * creates new RunOptions and publishes them in a volatile field, so cancel on another thread can
 * terminate the run in progress. Input tensors and the results are closed by their use blocks.
 */
package com.cydelor.lbf

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer

/**
 * MI-GAN inpainting via ONNX Runtime. Inputs are uint8 tensors --
 * image [1,3,H,W] and mask [1,1,H,W]. The session is created lazily on
 * the first run.
 */
class OrtMiganEngine(
    private val model: File,
) : InpaintEngine {

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    @Volatile private var opts: OrtSession.RunOptions? = null
    private var session: OrtSession? = null

    override fun cancel() {
        opts?.setTerminate(true)
    }

    /**
     * Run MI-GAN on [image] (1x3xHxW bytes) and [mask] (1x1xHxW bytes).
     * Returns the bytes of the first output tensor.
     */
    @Throws(OrtException::class)
    override fun run(image: ByteArray, mask: ByteArray, w: Int, h: Int): ByteArray {
        // Built once with four intra-op threads and cached in session for later calls; the session
        // keeps nothing of its options, so they are closed once it is created.
        val sess = session ?: run {
            val so = OrtSession.SessionOptions().apply {
                setIntraOpNumThreads(4)
            }
            so.use { env.createSession(model.absolutePath, it) }.also { session = it }
        }
        // A new RunOptions per call means a terminate flag left over from an earlier cancel does
        // not stop this run; cancel before the first run finds opts null and does nothing.
        val ro = OrtSession.RunOptions()
        opts = ro
        // The image must hold 3*w*h bytes and the mask w*h bytes to match these shapes; directBuf
        // rewinds after put so each buffer is readable from the start.
        OnnxTensor.createTensor(
            env, directBuf(image), longArrayOf(1, 3, h.toLong(), w.toLong()), OnnxJavaType.UINT8,
        ).use { img ->
            OnnxTensor.createTensor(
                env, directBuf(mask), longArrayOf(1, 1, h.toLong(), w.toLong()), OnnxJavaType.UINT8,
            ).use { msk ->
                sess.run(mapOf("image" to img, "mask" to msk), ro).use { out ->
                    val buf = (out[0] as OnnxTensor).byteBuffer
                    // The bytes are copied out into a new array before the use block closes the
                    // outputs.
                    val result = ByteArray(buf.remaining())
                    buf.get(result)
                    return result
                }
            }
        }
    }

    /** Copies [b] into a direct buffer, rewound for reading. */
    private fun directBuf(b: ByteArray): ByteBuffer =
        ByteBuffer.allocateDirect(b.size).apply { put(b); (this as Buffer).rewind() }
}
