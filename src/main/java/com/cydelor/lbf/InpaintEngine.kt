/*
 * Defines the backend contract for filling masked pixels; implementations may surface ONNX Runtime
 * failures from run as OrtException.
 */
package com.cydelor.lbf

import ai.onnxruntime.OrtException

/**
 * An inpainting backend. [run] receives a [w]×[h] image and a mask of the
 * pixels to fill and returns the inpainted image. [cancel] aborts a run.
 */
interface InpaintEngine {
    /** Image bytes ([w]·[h] pixels) + byte mask (0xFF = fill) → inpainted image bytes. */
    @Throws(OrtException::class)
    fun run(image: ByteArray, mask: ByteArray, w: Int, h: Int): ByteArray
    fun cancel()
}
