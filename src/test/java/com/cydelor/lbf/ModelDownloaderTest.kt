package com.cydelor.lbf

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class ModelDownloaderTest {
    @get:Rule val tmp = TemporaryFolder()
    private val bytes = ByteArray(200_000) { (it * 31 + 7).toByte() }
    private val spec = ModelSpec("m", "Model", "http://localhost/m.onnx", ModelDownloader.sha256(bytes), bytes.size.toLong(), false)

    /** Serves [bytes] from the asked offset with 206, or answers [code] with no body. */
    private inner class Served(val code: Int = 206) : Transport {
        val froms = mutableListOf<Long>(); var closed = 0
        override fun open(url: String, from: Long): HttpResponse {
            froms += from
            val body = if (code in 200..299) bytes.inputStream(from.toInt(), bytes.size - from.toInt()) else null
            return HttpResponse(code, body) { closed++ }
        }
    }

    @Test fun resumesThePartialFileFromItsLengthAndInstallsIt() {
        val dir = tmp.root
        File(dir, "m.onnx.part").writeBytes(bytes.copyOf(70_000))
        val t = Served()
        assertEquals(DownloadResult.Done, ModelDownloader(dir, t).download(spec))
        assertEquals(listOf(70_000L), t.froms)
        assertEquals(1, t.closed)
        assertArrayEquals(bytes, File(dir, "m.onnx").readBytes())
    }

    @Test fun serverErrorWithoutBodyIsRetryableAndClosesTheResponse() {
        val t = Served(503)
        val r = ModelDownloader(tmp.root, t).download(spec) as DownloadResult.Failed
        assertEquals("HTTP 503", r.reason)
        assertTrue(r.retryable)
        assertEquals(1, t.closed)
    }
}
