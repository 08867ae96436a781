/*
 * Simulates a night of health data and reads it back through the health module. It fixes an
 * eight-hour window ending at the current whole minute and inserts records from two data origins
 * into Health Connect. It asks the module for its permission list, grants exactly that list, and
 * only then reads the window, printing each status and series.
 */
package app.torsarix.example

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.SkinTemperatureRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.TemperatureDelta
import app.torsarix.testing.host
import app.torsarix.testing.invoke
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.robolectric.RuntimeEnvironment

/** Job 12: a watch app and a phone app write a night's vitals, the user grants the reads, and the app reads them. */
fun overnightVitals() {
  // Truncating to the minute makes start and end whole-minute instants, so every at(n) offset
  // lands on a minute boundary.
  val end = Instant.now().truncatedTo(ChronoUnit.MINUTES)
  val start = end.minus(8, ChronoUnit.HOURS)
  // For example, at(90) is 90 minutes after start, which is 6.5 hours before end.
  fun at(minutes: Long) = start.plus(minutes, ChronoUnit.MINUTES)
  val watch = Metadata(DataOrigin("com.example.watch"), device = Device("Acme", "Band 2", 1))
  // This origin is tagged as manual entry, so the 96% and 94% saturation readings come from two
  // different origins.
  val phone = Metadata(DataOrigin("com.example.phone"), Metadata.RECORDING_METHOD_MANUAL_ENTRY)
  // The device side: the apps write records to Health Connect.
  val store = HealthConnectClient.getOrCreate(RuntimeEnvironment.getApplication())
  // The heart rate samples at minutes 0, 60 and 120 get 58 + it / 30 with integer division, which
  // gives 58, 60 and 62 bpm; the skin temperature record spans all 480 minutes with one delta at
  // minute 240.
  store.insertRecords(listOf(
    HeartRateRecord(at(0), at(120), listOf(0L, 60L, 120L).map { HeartRateRecord.Sample(at(it), 58 + it / 30) }, watch),
    HeartRateVariabilityRmssdRecord(at(90), 41.0, watch),
    RespiratoryRateRecord(at(90), 14.5, watch),
    OxygenSaturationRecord(at(90), Percentage(96.0), watch),
    SkinTemperatureRecord(at(0), at(480), listOf(SkinTemperatureRecord.Delta(at(240), TemperatureDelta(-0.4))), watch),
    OxygenSaturationRecord(at(300), Percentage(94.0), phone),
  ))
  // The elements are cast to String only at the grant below.
  val permissions = host.invoke("TorsarixHealthData", "permissions") as List<*>
  println("TorsarixHealthData.permissions -> $permissions")
  // The user grants the reads in Health Connect's screen.
  store.permissionController.grant(permissions.map { it as String })
  // The window is passed as Instant.toString ISO text, and the result is read as a map with start,
  // end, statuses and series keys.
  val vitals = host.invoke("TorsarixHealthData", "readSleepVitals", start.toString(), end.toString()) as Map<*, *>
  println("TorsarixHealthData.readSleepVitals(${vitals["start"]}, ${vitals["end"]})")
  (vitals["statuses"] as List<*>).forEach { println("  status $it") }
  (vitals["series"] as List<*>).forEach { println("  series $it") }
}
