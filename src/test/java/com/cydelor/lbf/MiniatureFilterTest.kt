package com.cydelor.lbf

import android.graphics.Bitmap
import android.provider.MediaStore
import com.cydelor.lbf.stubs.MediaStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MiniatureFilterTest {
    private var nowMs = 1000L
    private val filter = MiniatureFilter(clockNs = { nowMs * 1_000_000L }).apply {
        width = 64; height = 48
        params = params.copyOf().also { it[Look.idx("cadence")] = 10f }
    }

    private fun drawAt(ms: Long): Long { nowMs = 1000L + ms; filter.draw(); return filter.getFrameId() }

    @Test fun framesAdvanceAtTheCadenceAndHoldBetweenTicks() {
        // 10 unique fps: slots every 100 ms, with half a 30 fps tick of slack before each boundary.
        assertEquals(listOf(1L, 1L, 2L, 2L, 3L), listOf(0L, 50L, 90L, 150L, 190L).map(::drawAt))
    }

    @Test fun handedSceneIsPublishedUploadedAndCompositedAfterADraw() {
        filter.scene = SceneAsset(7L, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), SceneStyle.CARDBOARD, 0.6f, true)
        filter.snap = Snap(VState.VALIDATING, 7L, Timeline())
        assertEquals(-1L, filter.uploadedRev)
        drawAt(0)
        assertEquals(listOf(7L, 7L, -1L), listOf(filter.uploadedRev, filter.compositeRev, filter.failedRev))
    }

    @Test fun photoDescriptionCarriesTheFrameId() {
        MediaStoreStandIn.register()
        listOf(0L, 100L).forEach { drawAt(it) }
        val bmp = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888)
        val repo = AlbumRepository(RuntimeEnvironment.getApplication())
        var r: PhotoCaptureController.Result? = null
        PhotoCaptureController({ it.onTakePhoto(bmp) }, filter, FinishFilter(), repo).capture { r = it }
        pump { r != null }
        assertTrue(r!!.message, r!!.ok)
        assertEquals(2L, r!!.frameId)
        RuntimeEnvironment.getApplication().contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DESCRIPTION), null, null, null,
        )!!.use { c -> c.moveToFirst(); assertTrue(c.getString(0), c.getString(0).startsWith("LBF frame=2 seed=")) }
    }
}
