/*
 * Stand-in for media3-transformer's EditedMediaItem, Effects, DefaultEncoderFactory and
 * VideoEncoderSettings. The stand-in Transformer runs the audio processors; video effects and
 * encoder settings are taken and not applied (the master has no picture).
 */
package androidx.media3.transformer

import android.content.Context
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.audio.AudioProcessor

class Effects(val audioProcessors: List<AudioProcessor>, videoEffects: List<Effect>)

class EditedMediaItem private constructor(val mediaItem: MediaItem, val effects: Effects) {
    class Builder(private val mediaItem: MediaItem) {
        private var effects = Effects(emptyList(), emptyList())
        fun setEffects(effects: Effects): Builder = apply { this.effects = effects }
        fun build(): EditedMediaItem = EditedMediaItem(mediaItem, effects)
    }
}

class VideoEncoderSettings private constructor() {
    class Builder {
        fun setBitrate(bitrate: Int): Builder = this
        fun build(): VideoEncoderSettings = VideoEncoderSettings()
    }
}

class DefaultEncoderFactory private constructor() {
    class Builder(context: Context) {
        fun setRequestedVideoEncoderSettings(settings: VideoEncoderSettings): Builder = this
        fun build(): DefaultEncoderFactory = DefaultEncoderFactory()
    }
}
