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
