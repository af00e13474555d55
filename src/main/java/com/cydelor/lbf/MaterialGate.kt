/*
 * Counts each presented frame's verdict. A frame renders when a new scene was accepted or a switch
 * forces it, and the chain executes only when that frame is also active. tick must run once per
 * presented frame, so presented equals cacheReuse plus rendered frames and executions never exceed
 * presented. switches moves only through onSwitch.
 */
package com.cydelor.lbf

/**
 * Single owner of the material power policy. One tick is taken per presented frame and reports
 * whether the material chain should run this frame. Counters record each verdict.
 */
class MaterialGate {

    var presented: Long = 0; private set
    var poseAccepted: Long = 0; private set
    var cacheReuse: Long = 0; private set
    var switches: Long = 0; private set
    var executions: Long = 0; private set

    /** Counts one shader switch. */
    fun onSwitch() { switches++ }

    /**
     * One presented frame's verdict.
     * [pose]: a new scene was accepted this frame.
     * [switchRerender]: a forced re-render that accompanies a switch.
     * [active]: whether running is allowed at all this frame.
     * Frames that need no render count as cache reuse; the chain runs only when a render is needed
     * and [active] holds.
     */
    fun tick(pose: Boolean, switchRerender: Boolean, active: Boolean): Boolean {
        presented++
        if (pose) poseAccepted++
        val render = pose || switchRerender
        if (!render) cacheReuse++
        val run = render && active
        if (run) executions++
        return run
    }
}
