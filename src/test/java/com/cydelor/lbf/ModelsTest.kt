/*
 * Runs ModelDownloader against Tx, an in-memory transport that records each requested offset and
 * each close. Each test then checks resume offsets, failure reasons, retry verdicts and which
 * files remain.
 */
package com.cydelor.lbf

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.FilterInputStream
import java.io.IOException

class ModelsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val bytes = ByteArray(200_000) { (it * 13 + 5).toByte() }
    private val spec = ModelSpec("m", "Model", "http://localhost/m.onnx", ModelDownloader.sha256(bytes), bytes.size.toLong(), false)
    private val part get() = File(tmp.root, "m.onnx.part")
    private val installed get() = File(tmp.root, "m.onnx")
    /**
     * A getter, so reassigning tx gives the next download the new transport.
     */
    private val dl get() = ModelDownloader(tmp.root, tx)
    private var tx = Tx(206)

    /** Answers [code]; 206 serves [data] from the asked offset, any other 2xx all of it. Counts closes. */
    private inner class Tx(val code: Int, val data: ByteArray? = bytes, val afterRead: () -> Unit = {}) : Transport {
        val froms = mutableListOf<Long>(); var closed = 0
        override fun open(url: String, from: Long): HttpResponse {
            froms += from
            // 206 serves from the requested offset as a range reply, other codes send the whole
            // array, and null data sends no body.
            val body = data?.let { if (code == 206) it.copyOfRange(from.toInt(), it.size) else it }?.inputStream()
            return HttpResponse(code, body?.let {
                // afterRead runs after each chunk is read, which lets a test cancel in the middle
                // of a download.
                object : FilterInputStream(it) { override fun read(b: ByteArray, o: Int, n: Int) = super.read(b, o, n).also { afterRead() } }
            }) { closed++ }
        }
    }

    private fun failed(want: String, retry: Boolean, d: ModelDownloader = dl) =
        (d.download(spec) as DownloadResult.Failed).let { assertEquals(want to retry, it.reason to it.retryable) }

    /**
     * The request asks to resume at 70,000, but a plain 200 resends everything. The downloader
     * must drop the stale partial and write from byte zero.
     */
    @Test fun plainOkRestartsFromByteZeroOverAStalePartial() {
        part.writeBytes(ByteArray(70_000) { 9 })
        tx = Tx(200)
        assertEquals(DownloadResult.Done, dl.download(spec))
        assertEquals(listOf(70_000L), tx.froms)
        assertArrayEquals(bytes, installed.readBytes())
        assertFalse(part.exists())
    }

    @Test fun httpAndNetworkFailuresSayWhetherARetryCanHelp() {
        part.writeBytes(bytes.copyOf(1000))
        tx = Tx(404); failed("HTTP 404", false)
        tx = Tx(429); failed("HTTP 429", true)
        tx = Tx(503, null); failed("HTTP 503", true)
        // The 503 with no body still closes its response.
        assertEquals(1, tx.closed)
        tx = Tx(206, null); failed("empty body", true)
        // Failed attempts keep the 1000-byte partial for a later resume.
        assertEquals(1000L, part.length())
        failed("network: refused", true, ModelDownloader(tmp.root, object : Transport {
            override fun open(url: String, from: Long): HttpResponse = throw IOException("refused")
        }))
        tx = Tx(206)
        val large = dl.download(Models.LARGE) as DownloadResult.Failed
        assertFalse(large.retryable)
        // Models.LARGE is refused before the transport is ever opened.
        assertTrue(tx.froms.isEmpty())
    }

    @Test fun wrongLengthOrDigestNeverInstalls() {
        // One byte too many is final and discards the partial. A short body keeps the partial for
        // a retry. A bad digest discards both files.
        tx = Tx(206, bytes + 1); failed("larger than expected", false)
        assertFalse(part.exists())
        tx = Tx(206, bytes.copyOf(150_000)); failed("incomplete (150000/200000)", true)
        assertEquals(150_000L, part.length())
        tx = Tx(206, bytes.copyOf().also { it[199_999] = 0 }); failed("checksum mismatch, partial file discarded", true)
        assertFalse(part.exists() || installed.exists())
    }

    @Test fun cancelStopsBetweenChunksAndKeepsThePartialForResume() {
        lateinit var d: ModelDownloader
        var once = true
        tx = Tx(206) { if (once) d.cancel(); once = false }
        d = dl
        assertEquals(DownloadResult.Cancelled, d.download(spec))
        // A cancel during the first read stops after that 65,536-byte chunk is written. The next
        // download resumes at 65,536, and each attempt closes its response.
        assertEquals(65_536L, part.length())
        assertEquals(DownloadResult.Done, d.download(spec))
        assertEquals(listOf(0L, 65_536L), tx.froms)
        assertEquals(2, tx.closed)
        assertArrayEquals(bytes, installed.readBytes())
    }
}
