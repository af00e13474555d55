/*
 * Downloads a model file, resumes it after interruption, and checks its SHA-256 before installing
 * it. download() streams bytes into a ".part" file beside the final file and resumes from that
 * file's length when the transport answers 206. It ends by checking the length and the hash, then
 * renames the file into place. Each failure is returned as a DownloadResult with a flag saying
 * whether a retry could help. The cancelled flag is the only state shared across threads: cancel()
 * sets it and the copy loop polls it between chunks.
 */
package com.cydelor.lbf

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest

/**
 * Resumable, integrity-checked model transfer.
 *
 * Bytes land in `<name>.onnx.part`; only a complete file whose SHA-256 matches the pinned
 * digest is renamed into place. An interrupted download resumes from the partial file's
 * length (HTTP 206). The transport is injected.
 */
class ModelDownloader(
    private val dir: File,
    private val transport: Transport = HttpTransport(),
) {
    /**
     * Volatile because cancel() is normally called from a thread other than the one running
     * download(). The copy loop reads it before each chunk.
     */
    @Volatile private var cancelled = false
    fun cancel() { cancelled = true }

    fun file(spec: ModelSpec) = File(dir, spec.fileName)
    private fun part(spec: ModelSpec) = File(dir, spec.fileName + ".part")

    /**
     * Reports 0 when there is no partial file, so callers can show how far an earlier attempt got
     * without checking whether the file exists.
     */
    fun partialBytes(spec: ModelSpec): Long = part(spec).let { if (it.exists()) it.length() else 0 }

    /** True when the installed file matches the pinned size. */
    fun isInstalled(spec: ModelSpec): Boolean {
        // Only compares sizes, so this check is cheap enough to call often. verify() adds the full
        // hash.
        val f = file(spec)
        return f.isFile && f.length() == spec.bytes
    }

    /**
     * Reads the whole file to hash it. The size check runs first so that a missing or wrong-sized
     * file is never hashed.
     */
    fun verify(spec: ModelSpec): Boolean =
        isInstalled(spec) && sha256(file(spec)).equals(spec.sha256, ignoreCase = true)

    /**
     * Download (or resume) [spec] into [dir]. A [DownloadResult.Failed] tells the UI whether
     * Retry makes sense.
     */
    fun download(spec: ModelSpec, onProgress: (Long, Long) -> Unit = { _, _ -> }): DownloadResult {
        // A spec without a URL or without a checksum fails with retry=false, because retrying
        // cannot help until the spec is filled in.
        val url = spec.url ?: return DownloadResult.Failed(
            "${spec.label}: no pinned download URL yet", false
        )
        if (spec.sha256.isEmpty()) {
            return DownloadResult.Failed("${spec.label}: no pinned checksum", false)
        }
        // Clears any earlier cancel(), so only a cancel() made during this call can stop it.
        cancelled = false
        dir.mkdirs()
        // A file that is already installed and verified returns Done at once, with no network
        // access.
        if (verify(spec)) return DownloadResult.Done

        val part = part(spec)
        var from = if (part.exists()) part.length() else 0L
        // A partial file longer than the pinned size cannot be a prefix of the right file, so it
        // is thrown away.
        if (from > spec.bytes) { part.delete(); from = 0 } // stale/corrupt partial
        // When the partial file already has exactly spec.bytes, no request is made and control
        // goes straight to the hash check below.
        if (from < spec.bytes) {
            // A failure to connect counts as retryable, and the partial file is kept.
            val resp = try { transport.open(url, from) } catch (e: Exception) {
                return DownloadResult.Failed("network: ${e.message}", true)
            }
            try {
                when {
                    resp.code == 206 -> Unit // resumed, append
                    // A 200 reply carries the whole file from byte 0, so appending it to the old
                    // partial would corrupt the file.
                    resp.code == 200 -> { from = 0; part.delete() } // server ignored Range
                    else -> return DownloadResult.Failed(
                        "HTTP ${resp.code}", resp.code >= 500 || resp.code == 429
                    )
                }
                // A missing body is reported as retryable.
                val input = resp.body ?: return DownloadResult.Failed("empty body", true)
                val buf = ByteArray(65536)
                var got = from
                try {
                    // Opened in append mode, so a resumed transfer continues after the bytes
                    // already on disk.
                    FileOutputStream(part, true).use { out ->
                        while (true) {
                            // Cancelling keeps the partial file, so the next download() call
                            // resumes from it.
                            if (cancelled) return DownloadResult.Cancelled
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            got += n
                            onProgress(got, spec.bytes)
                            // For example, with bytes = 28_079_181, any read that takes got past
                            // that value deletes the partial and fails without retry.
                            if (got > spec.bytes) {
                                out.close(); part.delete()
                                return DownloadResult.Failed("larger than expected", false)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Connection dropped mid-stream: keep the partial for a later Range resume.
                    return DownloadResult.Failed("interrupted at $got: ${e.message}", true)
                }
            } finally {
                // Runs on every exit from the block, including the early returns inside the copy
                // loop.
                resp.close()
            }
        }
        // The stream can end early without an exception. The partial is kept, and the result is
        // retryable.
        if (part.length() != spec.bytes) {
            return DownloadResult.Failed("incomplete (${part.length()}/${spec.bytes})", true)
        }
        // A hash mismatch means the bytes cannot be trusted, so the partial is deleted and the
        // next attempt starts over at byte 0.
        if (!sha256(part).equals(spec.sha256, ignoreCase = true)) {
            part.delete() // corrupt/truncated: drop, retry from byte 0
            return DownloadResult.Failed("checksum mismatch, partial file discarded", true)
        }
        // Installed only now; a failed/corrupt file is never left usable. Atomic rename.
        val dst = file(spec).apply { delete() }
        // If the rename fails, the verified data stays in the ".part" file, and the result is not
        // retryable.
        if (!part.renameTo(dst)) {
            return DownloadResult.Failed("could not move into place", false)
        }
        // Reports the full size once more, so listeners end at 100% even when no bytes were
        // streamed in this call.
        onProgress(spec.bytes, spec.bytes)
        return DownloadResult.Done
    }

    companion object {
        /**
         * Reads the file in 64 KiB chunks so that large models are never held in memory. Each byte
         * becomes two lowercase hex digits.
         */
        fun sha256(f: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            FileInputStream(f).use { ins ->
                val b = ByteArray(65536)
                while (true) { val n = ins.read(b); if (n < 0) break; md.update(b, 0, n) }
            }
            return md.digest().joinToString("") { "%02x".format(it) }
        }
        /**
         * Hashes a byte array already in memory, with the same hex format as the file version.
         */
        fun sha256(b: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    }
}
