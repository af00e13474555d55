/*
 * Implements InpaintEngine with a run that always throws UnsupportedOperationException and a
 * cancel that does nothing.
 */
package com.cydelor.lbf

/**
 * Stable Diffusion 1.5 inpainting engine; not implemented yet.
 */
class Sd15InpaintEngine : InpaintEngine {
    override fun run(image: ByteArray, mask: ByteArray, w: Int, h: Int): ByteArray {
        throw UnsupportedOperationException("SD 1.5 inpaint pipeline not implemented (see docs/PLAN_V3_LOCAL_GEN_AR.md)")
    }

    override fun cancel() = Unit
}
