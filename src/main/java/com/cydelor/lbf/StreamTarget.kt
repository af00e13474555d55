/*
 * Checks a user-entered RTMP or RTMPS server and stream key, and builds the ingest URL. The only
 * way in is parse(), which throws IllegalArgumentException with a user-facing message on the first
 * failed check. The instance keeps the full URL for connecting and the host for display. The
 * companion also gives the reconnect delay for each retry attempt.
 */
package com.cydelor.lbf

import java.net.URI

/**
 * RTMP(S) ingest parsing + reconnect schedule (pure). The stream key never appears in any
 * value [redacted] returns (nor in [toString]); [host] and [redacted] are the key-stripped
 * pieces, [full] is the complete URL.
 */
class StreamTarget private constructor(val full: String, val host: String) {

    /**
     * Built from the host alone, so the path and key are left out.
     */
    val redacted get() = "rtmp(s)://$host/…"

    /**
     * Printing or logging the object shows only the redacted form.
     */
    override fun toString() = redacted

    /**
     * Example: attempt 2 with jitter 0.5 gives 4·1000·1.1 = 4400 ms; attempt 5 or more gives null,
     * which ends the schedule.
     */
    companion object {
        /** Reconnect delays in seconds; no delay is returned past the last one. */
        val BACKOFF_S = intArrayOf(1, 2, 4, 8, 15)

        /** Jitter factor in [1.0, 1.2] from a [0, 1] sample. */
        fun backoffMs(attempt: Int, jitter: Double): Long? = BACKOFF_S.getOrNull(attempt)?.let {
            (it * 1000 * (1.0 + jitter.coerceIn(0.0, 1.0) * 0.2)).toLong()
        }

        /** Validation: rtmps/rtmp scheme, host present, non-empty key without whitespace. */
        fun parse(server: String, key: String): StreamTarget {
            val url = server.trim()
            val streamKey = key.trim()
            // Any URI syntax failure becomes the same IllegalArgumentException as the other
            // checks.
            val uri = runCatching { URI(url) }.getOrNull()
                ?: throw IllegalArgumentException("Server URL is not valid")
            // The scheme check ignores case; a URL with no scheme fails here.
            if (uri.scheme?.lowercase() != "rtmps" && uri.scheme?.lowercase() != "rtmp") {
                throw IllegalArgumentException("Server must start with rtmps:// (or rtmp:// if your endpoint requires it)")
            }
            val host = uri.host ?: throw IllegalArgumentException("Server URL has no host")
            if (streamKey.isEmpty()) throw IllegalArgumentException("Stream key is empty")
            // trim() above only removes surrounding whitespace; reject any left inside the key.
            if (streamKey.any { it.isWhitespace() }) {
                throw IllegalArgumentException("Stream key contains spaces")
            }
            return StreamTarget("${url.trimEnd('/')}/$streamKey", host)
        }
    }
}
