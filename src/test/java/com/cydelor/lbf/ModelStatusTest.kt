/*
 * Walks ModelManager.status through each stage for one spec: nothing on disk, a partial .part
 * file, a running download, a failed download and an installed file. The local server blocks every
 * request on a latch, so the download is still running when the middle status is read.
 */
package com.cydelor.lbf

import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class ModelStatusTest {
    @Test fun statusFollowsTheFilesOnDiskAndTheRunningDownload() {
        val gate = CountDownLatch(1)
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { ex -> gate.await(); ex.sendResponseHeaders(404, -1); ex.close() }
            start()
        }
        try {
            val ctx = RuntimeEnvironment.getApplication()
            val spec = ModelSpec("s", "S", "http://localhost:${server.address.port}/s.onnx", "00", 3_000_000, false)
            val mm = ModelManager(ctx)
            assertEquals("Not downloaded", mm.status(spec))
            val dir = File(ctx.filesDir, "models").apply { mkdirs() }
            RandomAccessFile(File(dir, "s.onnx.part"), "rw").use { it.setLength(2_500_000) }
            // 2,500,000 bytes show as 2 MB, in whole megabytes rounded down.
            assertEquals("Paused at 2 MB", mm.status(spec))
            var ended = false
            mm.download(spec) { ended = true }
            // While the request waits on the latch, the status shows progress against the spec's
            // 3,000,000 bytes.
            assertEquals("Downloading 2 / 3 MB", mm.status(spec))
            gate.countDown()
            pump { ended }
            // After the 404 the partial stays and the failure reason is appended; another spec's
            // status is untouched.
            assertEquals("Paused at 2 MB (HTTP 404)", mm.status(spec))
            assertEquals("Not downloaded", mm.status(Models.LARGE))
            RandomAccessFile(File(dir, "s.onnx"), "rw").use { it.setLength(3_000_000) }
            assertEquals("Installed", mm.status(spec))
        } finally { server.stop(0) }
    }
}
