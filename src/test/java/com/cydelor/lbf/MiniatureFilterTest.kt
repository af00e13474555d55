/*
 * Drives MiniatureFilter with an injected clock through PhotoCaptureController. One test checks
 * that a saved photo records the filter's frame id in its MediaStore description. The other holds
 * a save past the watchdog and checks that capture still answers once and refuses an overlapping
 * request.
 */
package com.cydelor.lbf

import android.graphics.Bitmap
import android.os.Looper
import android.provider.MediaStore
import com.cydelor.lbf.stubs.MediaStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class MiniatureFilterTest {
    private var nowMs = 1000L
    /**
     * The clock reports nowMs in nanoseconds, so drawAt alone decides each draw's time; cadence is
     * set to 10 on a 64×48 surface.
     */
    private val filter = MiniatureFilter(clockNs = { nowMs * 1_000_000L }).apply {
        width = 64; height = 48
        params = params.copyOf().also { it[Look.idx("cadence")] = 10f }
    }

    /**
     * Times are offsets from the 1000 ms start, and the result is the frame id after that draw.
     */
    private fun drawAt(ms: Long): Long { nowMs = 1000L + ms; filter.draw(); return filter.getFrameId() }

    @Test fun photoDescriptionCarriesTheFrameId() {
        MediaStoreStandIn.register()
        listOf(0L, 100L).forEach { drawAt(it) }
        val bmp = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888)
        val repo = AlbumRepository(RuntimeEnvironment.getApplication())
        var r: PhotoCaptureController.Result? = null
        PhotoCaptureController({ it.onTakePhoto(bmp) }, filter, FinishFilter(), repo).capture { r = it }
        pump { r != null }
        assertTrue(r!!.message, r!!.ok)
        // Both draws, at 0 and 100 ms, composed, so the photo carries frame id 2.
        assertEquals(2L, r!!.frameId)
        RuntimeEnvironment.getApplication().contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DESCRIPTION), null, null, null,
        )!!.use { c -> c.moveToFirst(); assertTrue(c.getString(0), c.getString(0).startsWith("LBF frame=2 seed=")) }
    }

    @Test fun slowSaveAnswersOnceAndKeepsTheSlotPastTheWatchdog() {
        MediaStoreStandIn.register()
        val bmp = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888)
        val pc = PhotoCaptureController({ it.onTakePhoto(bmp) }, filter, FinishFilter(),
            AlbumRepository(RuntimeEnvironment.getApplication()))
        // Holds the save on the IO thread past the 3-second watchdog.
        val gate = CountDownLatch(1)
        (PhotoCaptureController::class.java.getDeclaredField("io").apply { isAccessible = true }.get(pc) as Executor)
            .execute { gate.await() }
        val answers = mutableListOf<PhotoCaptureController.Result>()
        pc.capture { answers += it }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        pc.capture { answers += it }
        gate.countDown()
        pump { answers.any { it.ok } }
        // The second capture, made after 4 s of looper time, is refused at once because the first
        // still holds the slot. The first answers only after the gate opens, with success.
        assertEquals(listOf("Photo already in progress", true), listOf(answers[0].message, answers[1].ok))
        assertEquals(2, answers.size)
    }
}
