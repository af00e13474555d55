/*
 * Declares the two calls the coordinator makes to outside scene work: a revision-tagged request
 * and its cancellation.
 */
package com.cydelor.lbf

/** Side effects the coordinator is allowed to ask for; keeps it testable headless. */
interface ViewfinderHost {
    /** Start producing the scene for this revision. Results are reported with [rev];
     *  the coordinator ignores stale ones. [local] = use the local fallback path. */
    fun requestScene(rev: Long, local: Boolean)
    fun cancelScene(rev: Long)
}
