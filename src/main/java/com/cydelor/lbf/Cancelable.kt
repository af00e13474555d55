/*
 * Declares a handle whose only operation is cancel.
 */
package com.cydelor.lbf

/** Cancellation handle. */
fun interface Cancelable {
    fun cancel()
}
