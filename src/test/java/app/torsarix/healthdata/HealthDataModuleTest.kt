/*
 * Checks the TorsarixHealthData module's readSleepVitals call against a Robolectric Health Connect
 * store. Each test inserts records over an eight-hour window that ends at the current whole
 * second, grants a chosen set of read permissions, then calls the module through the shared host
 * and inspects the returned map. The helpers turn that map into per-metric statuses and into
 * series keyed by metric and source id, so assertions compare plain maps and sets. The launch step
 * must run first, because the store is only created from the application after launchApp.
 */
package app.torsarix.healthdata

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.SkinTemperatureRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.TemperatureDelta
import app.torsarix.testing.host
import app.torsarix.testing.invoke
import app.torsarix.testing.launchApp
import expo.modules.kotlin.exception.CodedException
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HealthDataModuleTest {
  /**
   * Truncated to whole seconds so every instant derived from it prints without fractional digits,
   * which the string comparisons below rely on.
   */
  private val end = Instant.now().truncatedTo(ChronoUnit.SECONDS)
  private val start = end.minus(8, ChronoUnit.HOURS)
  /**
   * The watch carries a device and the phone none, which is why the phone's expected source id
   * below ends in two empty fields.
   */
  private val watch = Metadata(DataOrigin("com.example.watch"), device = Device("Acme", "Band 2", 1))
  private val phone = Metadata(DataOrigin("com.example.phone"))
  private lateinit var store: HealthConnectClient

  @Before
  fun launch() {
    launchApp()
    store = HealthConnectClient.getOrCreate(RuntimeEnvironment.getApplication())
  }

  /**
   * Gives the instant m minutes after start; negative values fall before the window, e.g. at(-5)
   * is 8 h 5 min before end.
   */
  private fun at(minutes: Long) = start.plus(minutes, ChronoUnit.MINUTES)

  /**
   * Builds one record spanning the first to the last minute given, with a sample at each minute of
   * 50 plus that minute, e.g. heartRate(watch, 10) is one 60 bpm sample at at(10).
   */
  private fun heartRate(meta: Metadata, vararg minutes: Long) =
    HeartRateRecord(at(minutes.first()), at(minutes.last()), minutes.map { HeartRateRecord.Sample(at(it), 50 + it) }, meta)

  private fun write(vararg records: Record) = store.insertRecords(records.toList())

  @Suppress("UNCHECKED_CAST")
  private fun grantAndRead(permissions: List<String>): Map<String, Any?> {
    store.permissionController.grant(permissions)
    return host.invoke("TorsarixHealthData", "readSleepVitals", start.toString(), end.toString()) as Map<String, Any?>
  }

  @Suppress("UNCHECKED_CAST")
  private fun statuses(vitals: Map<String, Any?>) =
    (vitals["statuses"] as List<Map<String, Any?>>).associate { it["metric"] to it["status"] }

  @Suppress("UNCHECKED_CAST")
  private fun series(vitals: Map<String, Any?>) = (vitals["series"] as List<Map<String, Any?>>)
    .associateBy { it["metric"] to (it["source"] as Map<String, Any?>)["id"] }

  /**
   * The !! makes a missing series fail the test at once instead of yielding an empty list.
   */
  private fun Map<String, Any?>?.points() = (this!!["points"] as List<*>).map { (it as Map<*, *>)["at"] }

  @Test
  fun readsTheNightsVitalsPerMetricAndSource() {
    // The watch writes a heart-rate record every 24 s through the night: more than one page.
    val beats = (0 until 1200).map { i -> start.plusSeconds(24L * i) }
      .map { HeartRateRecord(it, it, listOf(HeartRateRecord.Sample(it, 60)), watch) }
    store.insertRecords(beats)
    write(
      HeartRateVariabilityRmssdRecord(at(60), 42.5, watch),
      RespiratoryRateRecord(at(60), 14.0, watch),
      OxygenSaturationRecord(at(90), Percentage(96.0), watch),
      SkinTemperatureRecord(at(0), at(120), listOf(SkinTemperatureRecord.Delta(at(30), TemperatureDelta(-0.3))), watch),
      heartRate(phone, 100, 101),
      OxygenSaturationRecord(at(95), Percentage(97.0), phone),
    )
    @Suppress("UNCHECKED_CAST")
    val vitals = grantAndRead(host.invoke("TorsarixHealthData", "permissions") as List<String>)

    // The four metrics expected as unsupported keep that status with every permission granted,
    // unlike a granted metric without samples, which the last test expects to read
    // no_data_or_permission.
    assertEquals(
      mapOf("heart_rate" to "available", "hrv_sdnn" to "unsupported", "hrv_rmssd" to "available",
        "respiratory_rate" to "available", "oxygen_saturation" to "available", "wrist_temperature" to "unsupported",
        "skin_temperature_delta" to "available", "breathing_disturbances" to "unsupported",
        "sleep_apnea_notification" to "unsupported"),
      statuses(vitals),
    )
    val series = series(vitals)
    // A source id joins the origin package, manufacturer and model with slashes; the phone has no
    // device, so both device fields are empty.
    val w = "com.example.watch/Acme/Band 2"; val p = "com.example.phone//"
    assertEquals(
      setOf("heart_rate" to w, "heart_rate" to p, "hrv_rmssd" to w, "respiratory_rate" to w,
        "oxygen_saturation" to w, "oxygen_saturation" to p, "skin_temperature_delta" to w),
      series.keys,
    )
    // All 1200 single-sample records are merged into one series of 1200 points, so the read has to
    // continue past the first page.
    assertEquals(1200, series["heart_rate" to w].points().size)
    // A skin-temperature delta turns into a point that carries min, max and count besides its
    // value; with one sample, all three values equal -0.3 and count is 1.
    assertEquals(
      mapOf("at" to at(30).toString(), "value" to -0.3, "min" to -0.3, "max" to -0.3, "count" to 1),
      (series["skin_temperature_delta" to w]!!["points"] as List<*>).single(),
    )
    // deviceType is the device's type number, 1 here, returned as text.
    assertEquals(
      mapOf("id" to w, "name" to "com.example.watch", "manufacturer" to "Acme", "model" to "Band 2", "deviceType" to "1"),
      series["heart_rate" to w]!!["source"],
    )
  }

  @Test
  fun samplesOutsideTheWindowAreDropped() {
    // One record spans the window's start and one its end; bounds are inclusive.
    write(heartRate(watch, -30, -1, 0, 5), heartRate(watch, 475, 480, 481))
    val vitals = grantAndRead(listOf("android.permission.health.READ_HEART_RATE"))

    // single() also shows that two records from the same source are merged into one series.
    assertEquals(listOf(at(0), at(5), at(475), at(480)).map { it.toString() }, series(vitals).values.single().points())
  }

  @Test
  fun aManualEntryFlagsItsSeries() {
    // The two watch readings differ only in recording method: one manual entry is enough to flag
    // the watch series, while the phone series stays false.
    write(
      OxygenSaturationRecord(at(10), Percentage(95.0), watch),
      OxygenSaturationRecord(at(20), Percentage(94.0), Metadata(watch.dataOrigin, Metadata.RECORDING_METHOD_MANUAL_ENTRY, watch.device)),
      OxygenSaturationRecord(at(30), Percentage(97.0), phone),
    )
    val vitals = grantAndRead(listOf("android.permission.health.READ_OXYGEN_SATURATION"))

    assertEquals(
      mapOf("com.example.watch/Acme/Band 2" to true, "com.example.phone//" to false),
      series(vitals).entries.associate { it.key.second to it.value["includesManual"] },
    )
  }

  @Test
  fun metricsWithoutPermissionOrSamplesInTheWindow() {
    // Heart rate has a sample at minute 10; respiratory rate has a sample but will get no
    // permission; oxygen saturation gets permission, but its only sample lies five minutes before
    // the window.
    write(heartRate(watch, 10), RespiratoryRateRecord(at(10), 15.0, watch), OxygenSaturationRecord(at(-5), Percentage(96.0), watch))
    val vitals = grantAndRead(listOf(
      "android.permission.health.READ_HEART_RATE", "android.permission.health.READ_OXYGEN_SATURATION"))

    val statuses = statuses(vitals)
    assertEquals("available", statuses["heart_rate"])
    // Missing permission reads not_authorized even though data exists, while a granted metric with
    // nothing in the window reads no_data_or_permission.
    assertEquals("not_authorized", statuses["respiratory_rate"])
    assertEquals("no_data_or_permission", statuses["oxygen_saturation"])
    // Only metrics with points in the window produce a series.
    assertEquals(setOf("heart_rate"), series(vitals).keys.map { it.first }.toSet())
  }

  @Test
  fun badWindowsRejectHealthInvalid() {
    val windows = listOf(
      end to start, // ends before it starts
      end.minus(49, ChronoUnit.HOURS) to end, // longer than 48 hours
      start to end.plus(10, ChronoUnit.MINUTES), // ends in the future
    ).map { it.first.toString() to it.second.toString() } + ("last night" to end.toString())
    for ((from, to) in windows) {
      // Each kind of bad window, including unparseable text, rejects with the same code
      // health_invalid.
      val error = assertThrows(CodedException::class.java) { host.invoke("TorsarixHealthData", "readSleepVitals", from, to) }
      assertEquals("health_invalid", error.code)
    }
  }
}
