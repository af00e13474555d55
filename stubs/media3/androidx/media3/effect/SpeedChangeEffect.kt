/*
 * Stand-in for media3-effect's SpeedChangeEffect and FrameDropEffect: video effects the stand-in
 * Transformer takes and does not apply (the master has no picture).
 */
package androidx.media3.effect

import androidx.media3.common.Effect

class SpeedChangeEffect(speed: Float) : Effect

class FrameDropEffect private constructor(targetFrameRate: Float) : Effect {
    companion object {
        fun createDefaultFrameDropEffect(targetFrameRate: Float): FrameDropEffect = FrameDropEffect(targetFrameRate)
    }
}
