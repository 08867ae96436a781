package app.torsarix.sleepengine

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * UTC with milliseconds and a trailing Z, as JavaScript's toISOString writes it.
 */
private val ISO_8601 = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

fun iso8601(epochMs: Long): String = ISO_8601.format(Instant.ofEpochMilli(epochMs))

/**
 * Epoch milliseconds of an ISO 8601 date-time with Z or an offset; null for text it can't read,
 * so a corrupt checkpoint does not break every later start.
 */
fun parseISO(text: String): Long? = runCatching { OffsetDateTime.parse(text).toInstant().toEpochMilli() }.getOrNull()

/**
 * Nested objects become maps and arrays lists; JSONObject.NULL becomes null.
 */
fun jsonToMap(json: JSONObject): Map<String, Any?> = json.keys().asSequence().associateWith { jsonValue(json.get(it)) }

private fun jsonValue(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONObject -> jsonToMap(value)
    is JSONArray -> (0 until value.length()).map { jsonValue(value.get(it)) }
    else -> value
}
