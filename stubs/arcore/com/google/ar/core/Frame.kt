/*
 * Stand-in for ARCore's Frame, Camera, CameraIntrinsics, Pose, TrackingState and Coordinates2d: a
 * still, tracking camera whose texture fills an unrotated display (centre-cropped), with no depth
 * image ever ready.
 */
package com.google.ar.core

import android.media.Image
import android.opengl.Matrix
import android.util.Size
import com.google.ar.core.exceptions.NotYetAvailableException
import java.nio.FloatBuffer
import kotlin.math.max
import kotlin.math.tan

enum class TrackingState { TRACKING }

enum class Coordinates2d { OPENGL_NORMALIZED_DEVICE_COORDINATES, TEXTURE_NORMALIZED, TEXTURE_TEXELS, VIEW }

class Frame internal constructor(
    val timestamp: Long,
    private val geometryChanged: Boolean,
    private val texture: Size,
    private val viewW: Int,
    private val viewH: Int,
) {
    val camera = Camera(texture)
    // View pixels per texel: the texture is scaled to fill the view, and the overflow is cropped.
    private val scale = max(viewW.toFloat() / texture.width, viewH.toFloat() / texture.height)

    fun hasDisplayGeometryChanged(): Boolean = geometryChanged
    fun acquireDepthImage16Bits(): Image = throw NotYetAvailableException()

    fun transformCoordinates2d(from: Coordinates2d, input: FloatArray, to: Coordinates2d, output: FloatArray) {
        for (i in 0 until input.size / 2) {
            val (vx, vy) = toView(from, input[2 * i], input[2 * i + 1])
            val (x, y) = fromView(to, vx, vy)
            output[2 * i] = x; output[2 * i + 1] = y
        }
    }

    fun transformCoordinates2d(from: Coordinates2d, input: FloatBuffer, to: Coordinates2d, output: FloatBuffer) {
        val a = FloatArray(input.remaining()).also { input.duplicate().get(it) }
        val b = FloatArray(a.size)
        transformCoordinates2d(from, a, to, b)
        output.duplicate().put(b)
    }

    private fun toView(c: Coordinates2d, x: Float, y: Float): Pair<Float, Float> = when (c) {
        Coordinates2d.VIEW -> x to y
        Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES -> (x + 1f) / 2f * viewW to (1f - y) / 2f * viewH
        Coordinates2d.TEXTURE_TEXELS -> (x - texture.width / 2f) * scale + viewW / 2f to (y - texture.height / 2f) * scale + viewH / 2f
        Coordinates2d.TEXTURE_NORMALIZED -> toView(Coordinates2d.TEXTURE_TEXELS, x * texture.width, y * texture.height)
    }

    private fun fromView(c: Coordinates2d, x: Float, y: Float): Pair<Float, Float> = when (c) {
        Coordinates2d.VIEW -> x to y
        Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES -> x / viewW * 2f - 1f to 1f - y / viewH * 2f
        Coordinates2d.TEXTURE_TEXELS -> (x - viewW / 2f) / scale + texture.width / 2f to (y - viewH / 2f) / scale + texture.height / 2f
        Coordinates2d.TEXTURE_NORMALIZED -> fromView(Coordinates2d.TEXTURE_TEXELS, x, y).let { (u, v) -> u / texture.width to v / texture.height }
    }
}

class Camera internal constructor(private val texture: Size) {
    val trackingState = TrackingState.TRACKING

    /** A lens with a 65° field of view across the long side, centred on the texture. */
    fun getTextureIntrinsics(): CameraIntrinsics {
        val f = max(texture.width, texture.height) / 2f / tan(Math.toRadians(65.0 / 2).toFloat())
        return CameraIntrinsics(floatArrayOf(f, f), floatArrayOf(texture.width / 2f, texture.height / 2f))
    }

    fun getDisplayOrientedPose(): Pose = Pose()
}

class CameraIntrinsics(val focalLength: FloatArray, val principalPoint: FloatArray)

/** The stand-in's camera never moves, so its pose is the identity. */
class Pose {
    fun toMatrix(dest: FloatArray, offset: Int) = Matrix.setIdentityM(dest, offset)
}
