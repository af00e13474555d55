/*
 * Stand-in for media3-transformer's EditedMediaItem, Effects, DefaultEncoderFactory and
 * VideoEncoderSettings. The stand-in Transformer copies the input unchanged, so effects and
 * encoder settings are taken and not applied.
 */
package androidx.media3.transformer

import android.content.Context
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.audio.AudioProcessor

class Effects(audioProcessors: List<AudioProcessor>, videoEffects: List<Effect>)

class EditedMediaItem private constructor(val mediaItem: MediaItem) {
    class Builder(private val mediaItem: MediaItem) {
        fun setEffects(effects: Effects): Builder = this
        fun build(): EditedMediaItem = EditedMediaItem(mediaItem)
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
