/*
 * Listens to the game rotation vector sensor and exposes yaw, pitch and tilt relative to an
 * orientation captured on request. lock only sets a flag. The next onSensorChanged copies that
 * sample as the reference, and every later sample is run through PoseMath.relative. The angle
 * fields are volatile so that readers on other threads see the values written by the sensor
 * callback.
 */
package com.cydelor.lbf

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Tracks the game rotation vector RELATIVE to the pose captured when [lock]
 * is called.
 */
class PoseTracker(ctx: Context) : SensorEventListener {
    private val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Overwritten by every sample, so it is never kept as the reference itself.
     */
    private val cur = FloatArray(9)
    @Volatile private var ref: FloatArray? = null
    @Volatile private var wantLock = false

    val locked get() = ref != null

    @Volatile var yaw = 0f      // degrees
        private set
    @Volatile var pitch = 0f    // degrees
        private set
    // Degrees between the current and the locked camera direction.
    @Volatile var tilt = 0f
        private set

    fun start() {
        // On a device without this sensor nothing is registered, and the angles stay at 0.
        sm.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)?.let {
            sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    fun stop() {
        sm.unregisterListener(this)
        // Drop the reference so the next session locks fresh.
        clear()
    }

    /** Capture the current orientation as "zero" (takes effect next sensor sample). */
    fun lock() { wantLock = true }

    /** Forget the lock so the next orientation reference is captured fresh. */
    fun clear() {
        // Also cancels a lock request that has not yet been applied.
        wantLock = false
        ref = null
        yaw = 0f; pitch = 0f; tilt = 0f
    }

    override fun onSensorChanged(e: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(cur, e.values)
        if (wantLock) {
            ref = cur.copyOf()   // fresh array each lock: `cur` is reused
            wantLock = false
        }
        // Until a reference exists, samples only refresh cur, and the angles keep the zeros set by
        // clear.
        val r = ref ?: return
        val ypr = PoseMath.relative(r, cur)
        yaw = ypr[0]; pitch = ypr[1]; tilt = ypr[2]
    }

    override fun onAccuracyChanged(s: Sensor?, a: Int) {}
}
