/*
 * What a Transport returns: the status, the body stream and a close callback.
 */
package com.cydelor.lbf

import java.io.InputStream

/** One response; [body] is null outside 2xx. [close] runs [onClose]. */
class HttpResponse(
    val code: Int,
    val body: InputStream?,
    private val onClose: () -> Unit,
) {
    fun close() = onClose()
}
