/*
 * Stand-in for ARCore's Session, Config, CameraConfig and CameraConfigFilter: a phone with one
 * back camera at 30 fps that supports AUTOMATIC depth. update() blocks until the next frame is due.
 */
package com.google.ar.core

import android.content.Context
import android.util.Range
import android.util.Size
import java.util.EnumSet

class Session(context: Context) {
    private val configs = listOf(CameraConfig(Size(1920, 1080), Range(30, 30)))
    private var camera = configs[0]
    private var viewW = 0
    private var viewH = 0
    private var geometryChanged = false
    private var lastFrameNs = 0L

    /** Every mode the stand-in knows is AUTOMATIC, which this phone supports. */
    fun isDepthModeSupported(mode: Config.DepthMode): Boolean = true
    /** The phone's only camera config is back-facing at 30 fps, so it meets the project's filter. */
    fun getSupportedCameraConfigs(filter: CameraConfigFilter): List<CameraConfig> = configs
    fun setCameraConfig(config: CameraConfig) { camera = config }
    fun configure(config: Config) {}
    /** There is no camera image to write into the texture. */
    fun setCameraTextureName(textureId: Int) {}

    fun setDisplayGeometry(rotation: Int, width: Int, height: Int) {
        viewW = width; viewH = height; geometryChanged = true
    }

    fun resume() {}
    fun pause() {}
    fun close() {}

    fun update(): Frame {
        val wait = lastFrameNs + 1_000_000_000L / camera.fpsRange.upper - System.nanoTime()
        if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
        lastFrameNs = System.nanoTime()
        val frame = Frame(lastFrameNs, geometryChanged, camera.textureSize, viewW, viewH)
        geometryChanged = false
        return frame
    }
}

class CameraConfig(val textureSize: Size, val fpsRange: Range<Int>) {
    enum class FacingDirection { BACK }
    enum class TargetFps { TARGET_FPS_30 }
}

class CameraConfigFilter(session: Session) {
    fun setFacingDirection(facing: CameraConfig.FacingDirection): CameraConfigFilter = this
    fun setTargetFps(fps: EnumSet<CameraConfig.TargetFps>): CameraConfigFilter = this
}

class Config(session: Session) {
    enum class DepthMode { AUTOMATIC }
    enum class UpdateMode { BLOCKING }
    enum class FocusMode { AUTO }
    enum class PlaneFindingMode { DISABLED }
    enum class LightEstimationMode { DISABLED }

    fun setUpdateMode(mode: UpdateMode): Config = this
    fun setFocusMode(mode: FocusMode): Config = this
    fun setPlaneFindingMode(mode: PlaneFindingMode): Config = this
    fun setLightEstimationMode(mode: LightEstimationMode): Config = this
    fun setDepthMode(mode: DepthMode): Config = this
}
