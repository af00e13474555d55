/*
 * Robolectric tests for StabilityAnalyzer and PoseTracker, driven through the shadow
 * SensorManager. StabilityAnalyzer blends gyroscope, accelerometer and frame-sample motion into a
 * smoothed motion value, and scores alignment against a captured reference. PoseTracker reports
 * yaw, pitch and tilt relative to a pose locked on the first rotation event after lock. start and
 * stop register and remove the listeners.
 */
package com.cydelor.lbf

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class SensorTrackingTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val sm = shadowOf(ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    /**
     * The sensor must be added to the shadow manager before start so listeners can register for
     * it.
     */
    private fun sensor(type: Int) = ShadowSensor.newInstance(type).also { sm.addSensor(it) }
    private fun send(s: Sensor, vararg v: Float) =
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(v).build(), s)

    @Test fun stabilityCombinesSmoothedSensorsAndFrameMotion() {
        val gyro = sensor(Sensor.TYPE_GYROSCOPE); val acc = sensor(Sensor.TYPE_ACCELEROMETER)
        val a = StabilityAnalyzer(ctx)
        a.start()
        assertTrue(sm.hasListener(a, gyro) && sm.hasListener(a, acc))
        send(gyro, 0f, 0.3f, 0.4f)
        // The gyro magnitude is √(0.3² + 0.4²) = 0.5. Smoothing by 0.25 from zero gives 0.125.
        assertEquals(0.125f / StabilityAnalyzer.GYRO_THR, a.motion, 1e-5f)
        send(gyro, 0f, 0.3f, 0.4f)
        // The second sample moves 0.25 of the remaining 0.375, giving 0.21875.
        assertEquals((0.125f + 0.375f * 0.25f) / StabilityAnalyzer.GYRO_THR, a.motion, 1e-5f)
        a.stop()
        assertFalse(sm.hasListener(a))
        // stop also zeroes the smoothed motion.
        assertEquals(0f, a.motion, 0f)
        a.start()
        send(acc, 0f, 0f, 9.81f)
        // Pure gravity reads as no motion.
        assertEquals(0f, a.motion, 1e-6f)
        send(acc, 0f, 0f, 11.81f)
        // 11.81 is 2 above gravity. Minus 0.1, then smoothed by 0.25, it gives 0.475 before
        // scaling by the threshold.
        assertEquals((2f - 0.1f) * 0.25f / StabilityAnalyzer.ACCEL_THR, a.motion, 1e-4f)
        a.stop()
        a.onSample(halves(10, 10, false), 10, 10)
        assertEquals(0f, a.motion, 0f)
        // A frame sample differing from the previous one in full gives a difference of 1, which is
        // scaled by BG_THR.
        a.onSample(halves(10, 10, true), 10, 10)
        assertEquals(1f / StabilityAnalyzer.BG_THR, a.motion, 1e-3f)
    }

    @Test fun alignmentScoresAgainstCapturedReference() {
        val a = StabilityAnalyzer(ctx)
        a.onSample(halves(10, 10, true), 10, 10)
        // Without a captured reference, alignment stays 0.
        assertEquals(0f, a.alignment, 0f)
        a.captureReference()
        a.onSample(halves(10, 10, false), 10, 10)
        assertEquals(0f, a.alignment, 0f)
        a.onSample(halves(10, 10, true), 10, 10)
        assertEquals(1f / StabilityAnalyzer.DRIFT_BUDGET, a.alignment, 1e-3f)
        // clearReference undoes the capture, so later differing samples score 0 again.
        a.captureReference(); a.clearReference()
        a.onSample(halves(10, 10, false), 10, 10); a.onSample(halves(10, 10, true), 10, 10)
        assertEquals(0f, a.alignment, 0f)
    }

    @Test fun poseTrackerReportsRotationRelativeToLock() {
        val rv = sensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
        val half = Math.PI / 12
        // A quaternion rotating 30° about x, with a 15° half-angle.
        val pitched = floatArrayOf(sin(half).toFloat(), 0f, 0f, cos(half).toFloat())
        val p = PoseTracker(ctx)
        p.start()
        assertTrue(sm.hasListener(p, rv))
        send(rv, *pitched)
        assertFalse(p.locked)
        assertEquals(0f, p.pitch, 0f)
        // lock takes effect only on the next rotation event, which becomes the reference pose.
        p.lock()
        assertFalse(p.locked)
        send(rv, 0f, 0f, 0f, 1f)
        assertTrue(p.locked)
        send(rv, *pitched)
        // Against the identity lock, the 30° x rotation reads as pitch 30 and tilt 30, with yaw 0.
        assertArrayEquals(floatArrayOf(0f, 30f, 30f), floatArrayOf(p.yaw, p.pitch, p.tilt), 1e-3f)
        // Relocking while pitched makes the same pose read as roughly zero tilt.
        p.lock()
        send(rv, *pitched)
        assertEquals(0f, p.tilt, 0.1f)
        p.stop()
        assertFalse(sm.hasListener(p))
        assertFalse(p.locked)
        // clear cancels a pending lock, so the next event does not lock.
        p.start(); p.lock(); p.clear()
        send(rv, *pitched)
        assertFalse(p.locked)
    }
}
