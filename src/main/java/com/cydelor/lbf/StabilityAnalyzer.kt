/*
 * Combines sensor callbacks and camera luma frames into two normalized scores. onSensorChanged
 * smooths gyro and accelerometer magnitudes, and onSample compares each frame with the previous
 * one and with an optional reference frame. The motion and alignment getters divide those readings
 * by companion thresholds, so 1 marks each limit. start() must register the sensors before gyro or
 * accel change, and stop() unregisters them and zeroes the motion readings. The readings are
 * @Volatile so that a write made on one thread is seen by readers on another.
 */
package com.cydelor.lbf

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Stability signals. Two independent layers:
 *   motion    = max(gyro, accel-deviation, background FrameDiff) against fixed thresholds —
 *               "the device is moving NOW".
 *   alignment = FrameDiff distance to a user-captured reference thumb — "the device is at the
 *               reference spot".
 */
class StabilityAnalyzer(ctx: Context) : SensorEventListener {

    private val sensorManager = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    // ── motion layer (sensors) ────────────────────────────────────────────────
    @Volatile private var gyro = 0f      // rad/s magnitude, smoothed
    /**
     * Smoothed deviation of acceleration magnitude from baselineAccel, not raw acceleration.
     */
    @Volatile private var accel = 0f     // deviation from gravity, smoothed
    @Volatile private var bg = 0f        // FrameDiff vs previous frame
    /**
     * Kept by reference, so each call's luma array is compared on the next call.
     */
    private var prev: ByteArray? = null

    /** 0 = still/at-rest, ≥1 clearly moving. */
    val motion: Float get() = max(gyro / GYRO_THR, max(accel / ACCEL_THR, bg / BG_THR))

    // ── alignment layer (reference thumbnail) ─────────────────────────────────
    @Volatile private var ref: ByteArray? = null
    /**
     * Compared with DRIFT_BUDGET in alignment; stays 0 while no reference is set.
     */
    @Volatile private var drift = 0f     // FrameDiff vs reference
    /**
     * Set by captureReference and consumed by the next onSample, which stores that frame as the
     * reference.
     */
    @Volatile private var wantRef = false

    /** 0 = at the reference spot, ≥1 = off. Only meaningful while a reference is set. */
    val alignment: Float get() = if (ref == null) 0f else drift / DRIFT_BUDGET

    /**
     * A missing sensor is skipped, and its reading stays 0 and adds nothing to motion.
     */
    fun start() {
        sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)?.also {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.also {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    /**
     * Clearing prev means the first frame after a restart sets no bg value; the reference is left
     * in place.
     */
    fun stop() {
        sensorManager.unregisterListener(this)
        gyro = 0f; accel = 0f; bg = 0f; prev = null
    }

    /** Arm reference capture from the next analyzer frame. */
    fun captureReference() { wantRef = true; ref = null; drift = 0f }

    /**
     * Also cancels a pending capture, so a later frame will not set a reference.
     */
    fun clearReference() { wantRef = false; ref = null; drift = 0f }

    /** Fed with the luma of each analyzer frame. */
    fun onSample(luma: ByteArray, w: Int, h: Int) {
        // The first frame only primes prev, so bg keeps its old value until a second frame
        // arrives.
        prev?.let { bg = FrameDiff.score(it, luma, w, h) }
        prev = luma
        // The reference is stored before drift is scored, so the capturing frame is scored against
        // itself.
        if (wantRef) { ref = luma; wantRef = false }
        ref?.let { drift = FrameDiff.score(it, luma, w, h) }
    }

    override fun onSensorChanged(e: SensorEvent) {
        when (e.sensor.type) {
            Sensor.TYPE_GYROSCOPE -> {
                val mag = sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2])
                // Exponential smoothing by 0.25: from 0 with a steady 0.4 rad/s it reads 0.1, then
                // 0.175.
                gyro += (mag - gyro) * EMA
            }
            Sensor.TYPE_ACCELEROMETER -> {
                val mag = sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2])
                // Gravity-ish baseline drift, then deviation from it.
                baselineAccel += (mag - baselineAccel) * 0.05f
                val dev = abs(mag - baselineAccel)
                accel += (dev - accel) * EMA
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    /**
     * Starts at standard gravity in m/s², so a device at rest reads near zero deviation from the
     * first sample.
     */
    private var baselineAccel = 9.81f

    companion object {
        /**
         * Example: gyro 0.1, accel 0.4, bg 0.07 give ratios 0.5, 0.5 and 2, so motion is 2.
         */
        const val GYRO_THR = 0.2f   // rad/s
        const val ACCEL_THR = 0.8f  // m/s²
        const val BG_THR = 0.035f   // FrameDiff mean
        const val DRIFT_BUDGET = 0.07f // FrameDiff vs reference
        private const val EMA = 0.25f
    }
}
