/*
 * Stand-in for RootEncoder's camera video source. Plain: the host has no camera, so it only keeps
 * the texture it renders into and whether it runs.
 */
package com.pedro.encoder.input.sources.video

import android.graphics.SurfaceTexture

class CameraSource : VideoSource() {
    @Volatile private var running = false

    override fun create(width: Int, height: Int, fps: Int, rotation: Int) = true

    override fun start(surfaceTexture: SurfaceTexture) {
        setSurfaceTexture(surfaceTexture)
        running = true
    }

    override fun stop() { running = false }
    override fun release() = stop()
    override fun isRunning() = running
}
