/*
 * Reads vital signs for a time window from Health Connect and returns them as plain maps for a
 * caller. permissions() builds the set of read permissions, and it adds skin temperature only when
 * the feature check passes. read() checks the window, then pages through each record type the user
 * granted. Every sample goes through one accept step that groups points by metric and data source.
 * Each metric ends with a status string, and a failure in one metric drops only that metric's
 * series.
 */
package app.torsarix.healthdata

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.SkinTemperatureRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import kotlin.reflect.KClass

/**
 * Keeps no per-read state between calls, because each read() builds its own maps.
 */
internal class SleepVitalsReader(
    private val context: Context,
    private val client: HealthConnectClient,
) {
    /**
     * Sets the order and the entries of the returned statuses list; names that read() never
     * queries, such as hrv_sdnn or sleep_apnea_notification, keep the default status unsupported.
     */
    private val metrics = listOf(
        "heart_rate", "hrv_sdnn", "hrv_rmssd", "respiratory_rate",
        "oxygen_saturation", "wrist_temperature", "skin_temperature_delta",
        "breathing_disturbances", "sleep_apnea_notification",
    )

    private fun skinAvailable(): Boolean {
        // Feature 2 is skin temperature; status 2 means the feature is available.
        return client.features.getFeatureStatus(2) == 2
    }

    /**
     * Returns one read-permission string per record type; read() marks a type whose permission is
     * missing from the granted set as not_authorized instead of failing.
     */
    fun permissions(): Set<String> {
        val types = mutableListOf<KClass<out Record>>(
            HeartRateRecord::class,
            HeartRateVariabilityRmssdRecord::class,
            RespiratoryRateRecord::class,
            OxygenSaturationRecord::class,
        )
        if (skinAvailable()) {
            types += SkinTemperatureRecord::class
        }
        return types.map { HealthPermission.getReadPermission(it) }.toSet()
    }

    suspend fun read(from: String, to: String): Map<String, Any?> {
        // Instant.parse throws for text that is not an ISO-8601 instant, before any permission or
        // data call is made.
        val start = Instant.parse(from)
        val end = Instant.parse(to)
        // At most 48 hours, and not more than five minutes into the future.
        require(end.isAfter(start) && Duration.between(start, end).seconds <= 172800 && !end.isAfter(Instant.now().plusSeconds(300))) {"health_invalid"}
        // A failed require throws IllegalArgumentException with the message health_invalid; the
        // granted set is fetched once and shared by every metric below.
        val granted = client.permissionController.getGrantedPermissions()
        val statuses = metrics.associateWith { "unsupported" }.toMutableMap()
        // Keyed by metric and source id, so two apps or devices that report heart rate give two
        // separate series.
        val points = mutableMapOf<Pair<String,String>, MutableList<Map<String, Any?>>>()
        val sources = mutableMapOf<String, Map<String, Any?>>()
        val manual = mutableSetOf<Pair<String,String>>()
        // Counts accepted samples across all metrics and is never reset during a call, so once it
        // passes the cap every later metric that accepts a sample also ends as error.
        var rawCount = 0
        fun accept(metric: String, at: Instant, value: Double, metadata: Metadata) {
            // A record that overlaps the window can hold samples outside it, so each sample is
            // filtered again; dropped samples don't count toward the cap.
            if (at.isBefore(start) || at.isAfter(end) || !value.isFinite()) return
            // Because of the pre-increment, the 100,001st accepted sample throws.
            if (++rawCount > 100_000) throw IllegalStateException("health_vitals_too_large")
            val source = source(metadata); val sourceId = source["id"] as String
            val key = metric to sourceId
            sources[sourceId] = source
            // A single manual entry marks the whole series as includesManual.
            if (metadata.recordingMethod == Metadata.RECORDING_METHOD_MANUAL_ENTRY) manual += key
            // Each point is one raw sample, so min and max equal value and count is 1.
            points.getOrPut(key){mutableListOf()}.add(mapOf("at" to at.toString(),"value" to value,"min" to value,"max" to value,"count" to 1))
        }
        // Requests pages of up to 1000 records and stops when a response carries no page token.
        suspend fun <T : Record> records(type: KClass<T>, consume: (T) -> Unit) {
            var token: String? = null; var seen = 0
            do {
                val response = client.readRecords(ReadRecordsRequest(type, TimeRangeFilter.between(start, end), pageSize = 1000, pageToken = token))
                // The limit is checked before adding, so with 99,500 records seen, a 1000-record
                // page gives 100,500 and throws before that page is consumed.
                if ((seen + response.records.size) > 100_000) throw IllegalStateException("health_vitals_too_large")
                seen += response.records.size
                response.records.forEach(consume); token = response.pageToken
            } while (token != null)
        }
        suspend fun read(metric: String, type: KClass<out Record>, block: suspend () -> Unit) {
            // A metric without permission never calls readRecords.
            if (HealthPermission.getReadPermission(type) !in granted) { statuses[metric] = "not_authorized"; return }
            try {
                block()
                statuses[metric] = if (points.any { it.key.first == metric && it.value.isNotEmpty() }) "available" else "no_data_or_permission"
            } catch (_: Exception) {
                // Removes the partial series of the failing metric, so the output holds no
                // half-read data; the series of other metrics stay.
                points.keys.removeAll { it.first == metric }
                statuses[metric] = "error"
            }
        }
        read("heart_rate", HeartRateRecord::class) { records(HeartRateRecord::class) { r -> r.samples.forEach { accept("heart_rate", it.time, it.beatsPerMinute.toDouble(), r.metadata) } } }
        read("hrv_rmssd", HeartRateVariabilityRmssdRecord::class) { records(HeartRateVariabilityRmssdRecord::class) { r -> accept("hrv_rmssd", r.time, r.heartRateVariabilityMillis, r.metadata) } }
        read("respiratory_rate", RespiratoryRateRecord::class) { records(RespiratoryRateRecord::class) { r -> accept("respiratory_rate", r.time, r.rate, r.metadata) } }
        read("oxygen_saturation", OxygenSaturationRecord::class) { records(OxygenSaturationRecord::class) { r -> accept("oxygen_saturation", r.time, r.percentage.value, r.metadata) } }
        // Without the skin temperature feature this metric keeps the status unsupported.
        if (skinAvailable()) read("skin_temperature_delta", SkinTemperatureRecord::class) { records(SkinTemperatureRecord::class) { r -> r.deltas.forEach { accept("skin_temperature_delta", it.time, it.delta.celsius, r.metadata) } } }
        // Statuses follow the order of metrics; series keep the insertion order of points, because
        // mutableMapOf preserves it.
        return mapOf("start" to start.toString(),"end" to end.toString(),
            "statuses" to metrics.map { mapOf("metric" to it,"status" to statuses[it]) },
            "series" to points.map { (key, values) -> mapOf("metric" to key.first,"source" to sources[key.second],"includesManual" to (key in manual),"points" to values) })
    }

    private fun source(metadata: Metadata): Map<String, Any?> {
        val packageName = metadata.dataOrigin.packageName
        val name = try {
            val app = context.packageManager.getApplicationInfo(packageName, 0)
            context.packageManager.getApplicationLabel(app).toString()
        } catch (_: Exception) {
            packageName
        }
        val device = metadata.device
        // The id joins package, manufacturer and model with slashes, using empty text for missing
        // parts, so a record with no device from package p gets the id "p//".
        return mapOf("id" to listOf(packageName, device?.manufacturer.orEmpty(), device?.model.orEmpty()).joinToString("/"),
            "name" to name,
            "manufacturer" to device?.manufacturer?.trim()?.takeIf(String::isNotEmpty),
            "model" to device?.model?.trim()?.takeIf(String::isNotEmpty), "deviceType" to device?.type?.toString())
    }
}
