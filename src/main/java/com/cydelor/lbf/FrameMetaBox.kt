/*
 * Process-wide hand-over of the newest FrameMeta from the AR render thread to the GL stages.
 */
package com.cydelor.lbf

/** Latest frame metadata, and the AR session counter that [FrameMeta.sessionEpoch] carries. */
object FrameMetaBox {
    /** Null when no frame has been published since the last [reset]. */
    @Volatile var latest: FrameMeta? = null
    @Volatile var epoch = 0
        private set

    /** Drops [latest] and begins a new session epoch, so epoch-keyed history is cleared. */
    fun reset() {
        latest = null
        epoch++
    }
}
