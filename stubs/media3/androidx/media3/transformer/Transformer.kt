/*
 * Stand-in for media3-transformer's Transformer, Composition, ExportResult and ExportException.
 * start() reads the input, a WAV master, on a worker thread, runs its samples through the item's
 * audio processors (video effects are taken and not applied: the master has no picture), writes
 * the result as WAV to the output path and reports onCompleted with that output's duration, or
 * onError when a step fails, on the looper the Transformer was built on.
 */
package androidx.media3.transformer

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem

class Composition

class ExportResult(val durationMs: Long)

class ExportException(val errorCodeName: String, cause: Throwable) : Exception(errorCodeName, cause)

class Transformer private constructor(private val listeners: List<Listener>, private val looper: Looper) {
    interface Listener {
        fun onCompleted(composition: Composition, exportResult: ExportResult)
        fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException)
    }

    class Builder(context: Context) {
        private val listeners = ArrayList<Listener>()
        fun setVideoMimeType(mimeType: String): Builder = this
        fun setEncoderFactory(encoderFactory: DefaultEncoderFactory): Builder = this
        fun addListener(listener: Listener): Builder = apply { listeners.add(listener) }
        fun build(): Transformer = Transformer(listeners.toList(), Looper.myLooper() ?: Looper.getMainLooper())
    }

    fun start(editedMediaItem: EditedMediaItem, path: String) {
        val composition = Composition()
        val handler = Handler(looper)
        Thread {
            try {
                val input = AudioSystem.getAudioInputStream(File(editedMediaItem.mediaItem.localConfiguration!!.uri.path!!))
                val format = input.format
                var pcm = input.use { it.readAllBytes() }
                for (p in editedMediaItem.effects.audioProcessors) {
                    p.configure(AudioProcessor.AudioFormat(format.sampleRate.toInt(), format.channels, C.ENCODING_PCM_16BIT))
                    p.flush()
                    if (p.isActive) pcm = process(p, pcm)
                }
                val frames = pcm.size / format.frameSize
                AudioSystem.write(AudioInputStream(ByteArrayInputStream(pcm), format, frames.toLong()),
                    AudioFileFormat.Type.WAVE, File(path))
                val result = ExportResult(frames * 1000L / format.sampleRate.toLong())
                handler.post { listeners.forEach { it.onCompleted(composition, result) } }
            } catch (e: Exception) {
                val error = ExportException("ERROR_CODE_IO_UNSPECIFIED", e)
                handler.post { listeners.forEach { it.onError(composition, ExportResult(C.TIME_UNSET), error) } }
            }
        }.start()
    }

    /** All of [pcm] (16-bit little-endian) through [p] to its end of stream. */
    private fun process(p: AudioProcessor, pcm: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        fun drain() = p.output.let { b -> out.write(ByteArray(b.remaining()).also { b.get(it) }) }
        p.queueInput(ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN))
        drain()
        p.queueEndOfStream()
        while (!p.isEnded) drain()
        return out.toByteArray()
    }
}
