/*
 * Reads the accelerometer on a dedicated HandlerThread and reports how strongly the device is
 * accelerating, throttled to about two readings a second. A restart calls stop first, so only one
 * worker thread and one listener exist at a time.
 */
package app.torsarix.sleepengine

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import kotlin.math.sqrt

/**
 * Device acceleration magnitude from the accelerometer, in units of g.
 */
class MotionCapture(
  context: Context,
  private val onMagnitude: (Double) -> Unit
) : SensorEventListener {
  private val sensorManager =
    context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
  private var thread: HandlerThread? = null
  private var lastDeliveredAt = 0L

  fun start() {
    // With no accelerometer, start returns before stop, so any earlier listener keeps running.
    val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
    stop()
    val worker = HandlerThread("torsarix-sleep-motion").also { it.start() }
    thread = worker
    // Reset so the first event after start is delivered at once.
    lastDeliveredAt = 0L
    sensorManager.registerListener(
      this,
      sensor,
      INTERVAL_US,
      Handler(worker.looper)
    )
  }

  /**
   * The listener is unregistered before the looper quits, so no events are posted to a dead
   * thread.
   */
  fun stop() {
    sensorManager.unregisterListener(this)
    thread?.quitSafely()
    thread = null
  }

  override fun onSensorChanged(event: SensorEvent) {
    val now = SystemClock.elapsedRealtime()
    // Deliver at most one reading per MIN_GAP_MS.
    if (now - lastDeliveredAt < MIN_GAP_MS) return
    lastDeliveredAt = now
    val x = event.values[0].toDouble()
    val y = event.values[1].toDouble()
    val z = event.values[2].toDouble()
    // A device lying still reads about 9.81 m/s², which gives roughly 1.0.
    onMagnitude(sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH)
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

  companion object {
    /**
     * The 500 ms period is only a hint to the sensor; the 450 ms gap drops faster events but lets
     * slightly early ones through.
     */
    private const val INTERVAL_US = 500_000
    private const val MIN_GAP_MS = 450L
  }
}
