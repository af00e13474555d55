package com.cydelor.lbf

/**
 * A post-process stage: consumes a source texture and returns the texture
 * the next stage should read.
 */
interface SceneStage {
    /** Allocate resources for a [width]x[height] target. */
    fun init(width: Int, height: Int)

    /**
     * Process [srcTex] at [width]x[height] with frame [meta]; return the
     * texture to read next.
     */
    fun process(srcTex: Int, width: Int, height: Int, meta: FrameMeta?): Int

    /** Requested minimum coverage. */
    val coverage: Float

    /** Called when the GL context is lost. */
    fun contextLost() {}

    /** Release the stage's resources. */
    fun release()
}
