package com.cydelor.lbf

import java.io.IOException

/**
 * The transport the provider needs: open one request at a byte offset.
 */
interface Transport {
    /** Opens [url] starting at byte offset [from]. */
    @Throws(IOException::class)
    fun open(url: String, from: Long): HttpResponse
}
