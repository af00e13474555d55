/*
 * compareAndSet makes the claim atomic across threads. A caller must call finish after a
 * successful tryStart, or every later tryStart fails.
 */
package com.cydelor.lbf

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Guard that lets at most one job run at a time.
 */
class SingleFlight {
    private val on = AtomicBoolean(false)
    val running: Boolean get() = on.get()

    /** Claim the flight; false if one is already running. */
    fun tryStart(): Boolean = on.compareAndSet(false, true)

    /** Release the flight. */
    fun finish() { on.set(false) }
}
