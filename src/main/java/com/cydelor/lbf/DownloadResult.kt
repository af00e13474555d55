/*
 * A download either completes, is cancelled, or fails with a reason and a retry flag.
 */
package com.cydelor.lbf

/** Download outcome. */
sealed class DownloadResult {
    object Done : DownloadResult()
    object Cancelled : DownloadResult()
    class Failed(val reason: String, val retryable: Boolean) : DownloadResult()
}
