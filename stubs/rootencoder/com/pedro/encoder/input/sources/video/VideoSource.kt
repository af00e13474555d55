/*
 * Stand-in for RootEncoder's VideoSource: the base of a video source that renders frames into the
 * encoder's SurfaceTexture. Holds only what the project's sources use.
 */
package com.pedro.encoder.input.sources.video

import android.graphics.SurfaceTexture

abstract class VideoSource {
    var width = 0
    var height = 0
    private var texture: SurfaceTexture? = null

    abstract fun create(width: Int, height: Int, fps: Int, rotation: Int): Boolean
    abstract fun start(surfaceTexture: SurfaceTexture)
    abstract fun stop()
    abstract fun release()
    abstract fun isRunning(): Boolean

    fun setSurfaceTexture(surfaceTexture: SurfaceTexture) { texture = surfaceTexture }
}
