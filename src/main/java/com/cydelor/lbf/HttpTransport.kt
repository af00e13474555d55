/*
 * Opens a GET with fixed timeouts and wraps the status, a body stream for 2xx only, and a
 * disconnect callback.
 */
package com.cydelor.lbf

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** HTTP transport; [open] resumes from byte offset `from` via a Range header when it is positive. */
class HttpTransport : Transport {
    @Throws(IOException::class)
    override fun open(url: String, from: Long): HttpResponse {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 20_000
        if (from > 0) conn.setRequestProperty("Range", "bytes=$from-")
        // Reading responseCode sends the request, so the Range header must be set before it.
        val code = conn.responseCode
        return HttpResponse(
            code,
            if (code in 200..299) conn.inputStream else null,
        ) { conn.disconnect() }
    }
}
