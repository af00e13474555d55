/*
 * Converts finished master videos to a chosen playback speed and publishes them to the gallery
 * through AlbumRepository, one job at a time. enqueue and recover append jobs to a
 * first-in-first-out queue and call pump, which starts the head job only when none is active. A 1x
 * job publishes its master directly on the single io thread. Other speeds run a media3 Transformer
 * into the cache directory and publish the master instead if the conversion fails. finish always
 * posts back to the main looper to clear active, report the outcome and pump again, so the next
 * job starts only after the previous callback has run.
 */
package com.cydelor.lbf

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.audio.SonicAudioProcessor
import androidx.media3.effect.FrameDropEffect
import androidx.media3.effect.SpeedChangeEffect
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.collections.ArrayDeque

/**
 * Background producer of speed-converted gallery videos.
 *
 * Finished masters are queued and converted one at a time off the UI
 * thread with a SpeedChangeEffect + FrameDropEffect pipeline, then
 * published to the gallery.
 */
class PlaybackExportWorker(context: Context, private val repo: AlbumRepository) {

    /**
     * ok is false both when publishing failed and when the unconverted master was published as a
     * fallback; message is always set.
     */
    data class Outcome(val ok: Boolean, val message: String)

    private class Job(
        val master: File,
        val speed: Float,
        val bitrate: Int,
        val done: (Outcome) -> Unit,
    )

    private val ctx = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread runs all publishing and deleting, so two finish calls never overlap.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val queue = ArrayDeque<Job>()
    /**
     * Non-null blocks pump from starting another job; only finish's main-thread post clears it.
     */
    private var active: Job? = null

    /**
     * Stays true until finish's post clears active for the last job, which happens just before
     * that job's done callback.
     */
    val busy: Boolean get() = active != null || queue.isNotEmpty()

    /**
     * Queue a finished master for conversion. For a non-1x speed, the speed
     * and target bitrate are persisted in a sidecar so a job lost with the
     * process can still be finished later via [recover].
     */
    fun enqueue(master: File, speed: Float, bitrate: Int, done: (Outcome) -> Unit) {
        // For example, speed 0.5 at 4000000 writes "0.5 4000000". A 1x job gets no sidecar, so
        // recover falls back to 1x anyway. A failed write is ignored and only loses the settings
        // on recovery.
        if (speed != 1f) runCatching { sidecar(master).writeText("$speed $bitrate") }
        queue.addLast(Job(master, speed, bitrate, done))
        pump()
    }

    /** Re-queue .mp4 masters in [recDir] that are neither queued nor active,
     *  using the settings from their sidecar (1x at 2.5 Mbps if it is missing
     *  or unreadable). [skip] is left out. */
    fun recover(recDir: File, skip: File? = null) {
        // listFiles returns null for a missing or unreadable directory, in which case nothing is
        // queued but pump still runs.
        recDir.listFiles { f -> f.extension == "mp4" && f != skip }?.forEach { m ->
            if (queue.any { it.master == m } || active?.master == m) return@forEach
            // A missing sidecar, fewer than two tokens or an unparseable number all throw inside
            // runCatching and fall back to 1x at 2.5 Mbps, so the master is then published
            // unchanged.
            val (speed, bitrate) = runCatching {
                val parts = sidecar(m).readText().trim().split(" ")
                parts[0].toFloat() to parts[1].toInt()
            }.getOrNull() ?: (1f to 2_500_000)
            // No caller waits on a recovered job, so a failure is only logged.
            queue.addLast(Job(m, speed, bitrate) { o ->
                if (!o.ok) Log.w("LBFExport", "recover: ${o.message}")
            })
        }
        pump()
    }

    /**
     * The sidecar sits beside the master, e.g. clip.mp4 gets clip.mp4.job.
     */
    private fun sidecar(m: File): File = File(m.path + ".job")

    /**
     * Starts at most one job; finish calls it again, so the queue drains in order.
     */
    private fun pump() {
        if (active != null) return
        val j = queue.removeFirstOrNull() ?: return
        active = j
        if (j.speed == 1f) {
            // No conversion is needed, so the master is published under its own name with ok true.
            io.execute { finish(j, j.master, "Saved") }
        } else {
            startTransform(j)
        }
    }

    private fun startTransform(j: Job) {
        // Output left from an earlier run for the same master name is removed before the
        // Transformer writes there.
        val out = File(ctx.cacheDir, "export_${j.master.name}").apply { delete() }
        try {
            // Audio is sped up with pitch held at 1. SpeedChangeEffect retimes the frames, and the
            // frame-drop effect targets 30 fps output.
            val edited = EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(j.master)))
                .setEffects(
                    Effects(
                        listOf(SonicAudioProcessor().apply { setSpeed(j.speed); setPitch(1f) }),
                        listOf(SpeedChangeEffect(j.speed), FrameDropEffect.createDefaultFrameDropEffect(30f)),
                    )
                )
                .build()
            val encoderFactory = DefaultEncoderFactory.Builder(ctx)
                .setRequestedVideoEncoderSettings(
                    VideoEncoderSettings.Builder().setBitrate(j.bitrate).build()
                )
                .build()
            val transformer = Transformer.Builder(ctx)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setEncoderFactory(encoderFactory)
                .addListener(object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, r: ExportResult) {
                        io.execute {
                            // The published name is the master's base name plus the SpeedMap
                            // label, e.g. clip.mp4 becomes clip_<label>.mp4. A durationMs of 12500
                            // is shown as 12.5 s.
                            val tag = SpeedMap.label(j.speed)
                            val dst = "${j.master.nameWithoutExtension}_$tag.mp4"
                            finish(j, out, "Saved $tag (${r.durationMs / 1000.0} s)", dst, false)
                        }
                    }
                    override fun onError(composition: Composition, r: ExportResult, e: ExportException) {
                        // Degrade: publish the master video instead.
                        out.delete()
                        io.execute {
                            // fallback=true still publishes the master but reports ok false, so
                            // the caller learns that the speed change was lost.
                            finish(j, j.master, "Speed export failed (${e.errorCodeName}); saved original instead", fallback = true)
                        }
                    }
                })
                .build()
            transformer.start(edited, out.absolutePath)
        } catch (e: Exception) {
            // Failures while building or starting the Transformer take the same fallback path as
            // onError.
            out.delete()
            io.execute {
                finish(j, j.master, "Speed export failed (${e.javaClass.simpleName}); saved original instead", fallback = true)
            }
        }
    }

    /** Publish [file] to the gallery, delete the sources, report back on the
     *  main thread, then move on to the next queued master. */
    private fun finish(
        j: Job,
        file: File,
        okMsg: String,
        dName: String = file.name,
        fallback: Boolean = false,
    ) {
        val outcome = try {
            repo.publishVideo(file, dName)
            // The converted cache file is deleted only after a successful publish; when file is
            // the master, it is deleted once, on the next line.
            if (file != j.master) file.delete()
            j.master.delete()
            // The sidecar is removed together with the master, so no orphan .job file remains for
            // recover.
            sidecar(j.master).delete()
            Outcome(!fallback, okMsg)
        } catch (e: Exception) {
            // The master and its sidecar stay on disk, so a later
            // recover() pass retries the publish.
            if (file != j.master) file.delete()
            Outcome(false, "Couldn't save to gallery (${e.javaClass.simpleName}); kept in app storage and will retry")
        }
        // This runs on the io thread, so the state change and the callback are handed to the main
        // looper. Clearing active before done lets the following pump start the next job.
        main.post {
            active = null
            j.done(outcome)
            pump()
        }
    }
}
