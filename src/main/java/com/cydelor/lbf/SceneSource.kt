/*
 * Callback-based prepare contract. The local flag travels beside the request, not inside
 * SceneRequest.
 */
package com.cydelor.lbf

/**
 * Supplies a scene asset for a prepare job; [done] receives the result or
 * failure. The returned [Cancelable] cancels the job.
 */
interface SceneSource {
    fun prepare(req: SceneRequest, local: Boolean, done: (SceneResult) -> Unit): Cancelable
}
