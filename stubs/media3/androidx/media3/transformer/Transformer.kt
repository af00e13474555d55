/*
 * Stand-in for media3-transformer's Transformer, Composition, ExportResult and ExportException.
 * start() copies the input file to the output path on a worker thread (no re-encode, no effects)
 * and reports onCompleted, or onError when the copy fails, on the looper the Transformer was
 * built on.
 */
package androidx.media3.transformer

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import java.io.File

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
                File(editedMediaItem.mediaItem.localConfiguration!!.uri.path!!).copyTo(File(path), overwrite = true)
                val result = ExportResult(durationMs(path))
                handler.post { listeners.forEach { it.onCompleted(composition, result) } }
            } catch (e: Exception) {
                val error = ExportException("ERROR_CODE_IO_UNSPECIFIED", e)
                handler.post { listeners.forEach { it.onError(composition, ExportResult(C.TIME_UNSET), error) } }
            }
        }.start()
    }

    /** The output's duration from its metadata, or C.TIME_UNSET when it has none. */
    private fun durationMs(path: String): Long = MediaMetadataRetriever().run {
        try {
            setDataSource(path)
            extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: C.TIME_UNSET
        } finally { release() }
    }
}
