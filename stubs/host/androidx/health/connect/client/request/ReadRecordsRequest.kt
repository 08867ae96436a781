// Stand-in for Health Connect's read request: one record type, a time range, and a page.
package androidx.health.connect.client.request

import androidx.health.connect.client.records.Record
import androidx.health.connect.client.time.TimeRangeFilter
import kotlin.reflect.KClass

class ReadRecordsRequest<T : Record>(
  val recordType: KClass<T>,
  val timeRangeFilter: TimeRangeFilter,
  val pageSize: Int,
  val pageToken: String?,
)
