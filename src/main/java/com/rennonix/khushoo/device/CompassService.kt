/*
 * Turns rotation-vector sensor events into a heading from 0 up to 360 degrees and pushes throttled
 * updates to the onHeading callback. Magnetic declination is computed once per start from the
 * newest cached location and added to the azimuth when known. start seeds the declination and
 * registers the listener, and stop unregisters it. The accuracy status reported by
 * onAccuracyChanged is kept in a field and turned into a rough error in degrees with each update.
 */
package com.rennonix.khushoo.device

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import kotlin.math.abs

/**
 * Tilt-compensated compass heading (ROTATION_VECTOR, falling back to GAME_ROTATION_VECTOR), in degrees
 * from North, corrected to true North when a declination is known.
 */
class CompassService(ctx: Context, private val location: LocationService) : SensorEventListener {
    /**
     * Receives the heading, whether declination was applied (true North), and an estimated error
     * in degrees. While this is null, events are still processed but nothing is delivered.
     */
    var onHeading: ((deg: Double, trueNorth: Boolean, accuracyDeg: Double) -> Unit)? = null

    private val sensorManager = ctx.getSystemService(SensorManager::class.java)
    /**
     * Null when the device has neither sensor, in which case start returns "unsupported".
     */
    private val sensor: Sensor? =
      sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        ?: sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)

    /**
     * Stays null when no cached location exists at start, so headings stay relative to magnetic
     * North.
     */
    private var declination: Float? = null
    private var running = false
    private var lastDeg = -1000.0
    /**
     * A value of 0 lets the first event pass both time checks, since elapsedRealtime counts
     * milliseconds since boot.
     */
    private var lastSent = 0L
    /**
     * Starts at MEDIUM, so updates sent before any accuracy report carry 15 degrees.
     */
    private var accuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
    /**
     * These scratch buffers are reused on every event instead of being allocated each time.
     */
    private val rotationMatrix = FloatArray(9)
    private val orientation = FloatArray(3)

    fun start(): String {
        if (sensor == null) return "unsupported"
        if (!running) {
            running = true
            // Declination is read only here, so it is not refreshed while the listener keeps
            // running.
            declination = location.lastKnown()?.let { l ->
                  GeomagneticField(
                    l.latitude.toFloat(), l.longitude.toFloat(),
                    l.altitude.toFloat(), System.currentTimeMillis()
                  ).declination
            }
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
        }
        // Also returned when the service is already running.
        return "live"
    }

    fun stop() {
        if (!running) return
        running = false
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(e: SensorEvent) {
        // Drops events that are still queued after stop.
        if (!running) return
        SensorManager.getRotationMatrixFromVector(rotationMatrix, e.values)
        SensorManager.getOrientation(rotationMatrix, orientation) // azimuth, pitch, roll
        // The double modulo maps negative values into range: an azimuth of -170 plus a declination
        // of 5 gives -165, then 195.
        val deg = ((Math.toDegrees(orientation[0].toDouble()) + (declination ?: 0f)) % 360.0 + 360.0) % 360.0
        val now = SystemClock.elapsedRealtime()
        // Shortest angular distance across the wrap: deg 359 and last 1 give (898 % 360) - 180 =
        // -2, so the distance is 2.
        val delta = abs((deg - lastDeg + 540) % 360 - 180)
        // Changes under 0.5 degrees are held back until 500 ms have passed, so a still device is
        // refreshed about twice a second.
        if (delta < 0.5 && now - lastSent < 500L) return
        // Limits delivery to at most one update every 40 ms, even for large turns.
        if (now - lastSent < 40L) return
        lastDeg = deg
        lastSent = now
        onHeading?.invoke(deg, declination != null, accuracyDegrees(accuracy))
    }

    override fun onAccuracyChanged(s: Sensor?, a: Int) { accuracy = a }

    /**
     * UNRELIABLE and any other status map to 60 degrees.
     */
    private fun accuracyDegrees(a: Int) = when (a) {
        SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> 5.0
        SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> 15.0
        SensorManager.SENSOR_STATUS_ACCURACY_LOW -> 30.0
        else -> 60.0
    }
}
