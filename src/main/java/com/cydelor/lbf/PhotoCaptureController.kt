/*
 * Takes a still photo from the live preview. capture checks readiness and a single in-flight slot,
 * then asks grab for a bitmap. onGrab snapshots filter state and hands the JPEG encode and publish
 * to one IO thread. inFlight is shared by the main, grab and IO threads and holds the pending take's
 * id, its negative once the frame has arrived, or zero when idle. A 3-second watchdog frees a take
 * whose frame never arrived, and callers always hear back once through done.
 */
package com.cydelor.lbf

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.pedro.library.view.TakePhotoCallback
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Photo path. Grabs the current frame, then runs the JPEG encode/write off
 * the calling thread. Requests racing readiness or an in-flight take are
 * refused with an explicit message.
 */
class PhotoCaptureController(
    private val grab: (TakePhotoCallback) -> Unit,
    private val miniature: MiniatureFilter,
    private val finish: FinishFilter,
    private val repo: AlbumRepository,
    private val readiness: () -> String? = { null }
) {
    // Width, height and frameId stay zero on every failure; on success they carry the bitmap size
    // and the snapshot frame id.
    data class Result(
        val ok: Boolean,
        val message: String,
        val width: Int = 0,
        val height: Int = 0,
        val frameId: Long = 0
    )

    private val main = Handler(Looper.getMainLooper())
    // One worker thread, so encodes and publishes run one at a time, in the order the requests
    // arrive.
    private val io = Executors.newSingleThreadExecutor()

    // Set in capture, swapped to -id by onGrab and cleared by the watchdog or the IO thread; each
    // swap is a compareAndSet, so the watchdog and a save never both answer one take.
    private val inFlight = AtomicInteger()
    // Read and bumped only in capture, so ids start at 1 and a zero in inFlight always means idle.
    private var seq = 0

    /** Must be called on main thread. done() always runs on main thread. */
    fun capture(done: (Result) -> Unit) {
        readiness()?.let {
            done(Result(false, it))
            return
        }
        if (inFlight.get() != 0) {
            done(Result(false, "Photo already in progress"))
            return
        }
        // Say take 1 stalls and its watchdog clears the slot, and take 2 then starts. A late
        // bitmap for take 1 then fails the id check in onGrab and is recycled.
        val id = ++seq
        inFlight.set(id)
        // Watchdog: if no frame arrives (camera stalled), inFlight would
        // otherwise stay set.
        main.postDelayed({
            if (inFlight.compareAndSet(id, 0)) {
                done(Result(false, "No frame available (camera not running)"))
            }
        }, 3000L)
        // If grab throws, the slot is freed here, so the later watchdog sees a different id and
        // never calls done a second time.
        try {
            grab(TakePhotoCallback { bmp -> onGrab(id, bmp, done) })
        } catch (e: Exception) {
            inFlight.set(0)
            done(Result(false, "Photo failed: ${e.javaClass.simpleName}"))
        }
    }

    private fun onGrab(id: Int, bmp: Bitmap?, done: (Result) -> Unit) {
        if (!inFlight.compareAndSet(id, -id)) {
            // Watchdog already answered "no frame"; discard the late bitmap. Otherwise the take
            // is now -id, which the watchdog leaves alone while the save runs.
            bmp?.recycle()
            return
        }
        // Snapshot before handing off so the worker sees a stable
        // recipe/frame for the whole JPEG take.
        val frame = miniature.getFrameId()
        val seed = finish.getSeed()
        val recipe = finish.params
        // The frame is empty, but the slot is still freed. done is posted so it runs on the main
        // looper.
        if (bmp == null) {
            inFlight.set(0)
            main.post { done(Result(false, "Photo failed: empty frame")) }
            return
        }
        io.execute {
            val r = try {
                val bos = ByteArrayOutputStream(512 * 1024)
                // Check the boolean: a clipped JPEG must not be published as a
                // successful photo.
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 95, bos)) {
                    error("JPEG encode failed")
                }
                // The name uses local time to the second, taken when the IO task runs.
                val name = "LBF_${SimpleDateFormat(
                    "yyyyMMdd_HHmmss",
                    Locale.US
                ).format(Date())}.jpg"
                repo.publishPhoto(
                    bos.toByteArray(), name,
                    "LBF frame=$frame seed=" +
                        "%.3f".format(seed) + " cadence=" +
                        recipe[Look.idx("cadence")]
                )
                Result(
                    true,
                    "Photo saved ${bmp.width}×${bmp.height} → " +
                        AlbumNames.photoDir(repo.albumName),
                    bmp.width, bmp.height, frame
                )
            } catch (e: Exception) {
                Result(
                    false,
                    "Photo not saved (${e.javaClass.simpleName}: ${e.message})"
                )
            } finally {
                // Recycled in finally, so the bitmap is freed whether encode or publish throws;
                // its size was already read into r.
                bmp.recycle()
            }
            // Cleared only after the save ends, and only this take's own slot, so capture refuses
            // new takes until then.
            inFlight.compareAndSet(-id, 0)
            main.post { done(r) }
        }
    }
}
