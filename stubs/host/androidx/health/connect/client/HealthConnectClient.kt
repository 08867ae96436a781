// Stand-in for Health Connect's client (androidx.health.connect.client), the device's health data
// store, which can't run here: an in-memory store holding the records written to it, served by
// record type and time range in pages, with the permissions the user granted the app. Only the
// members the app calls, plus the device side (insertRecords, PermissionController.grant) that the
// example and tests use as a watch app and the user would.
package androidx.health.connect.client

import android.content.Context
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.InstantaneousRecord
import androidx.health.connect.client.records.IntervalRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import java.time.Instant
import java.util.WeakHashMap

class HealthConnectClient private constructor() {
  private val records = mutableListOf<Record>()
  val permissionController = PermissionController()
  val features = HealthConnectFeatures()

  /** Device side: stores records as an app on the device (a watch's companion app) writes them. */
  fun insertRecords(records: List<Record>) {
    synchronized(this.records) { this.records += records }
  }

  /**
   * Records of the request's type overlapping its time range (bounds inclusive), oldest first, one
   * page of at most pageSize; the page token is the offset of the next page, null on the last.
   */
  suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
    if (HealthPermission.getReadPermission(request.recordType) !in permissionController.getGrantedPermissions()) {
      throw SecurityException("Read permission for ${request.recordType.simpleName} not granted")
    }
    val range = request.timeRangeFilter
    val matching = synchronized(records) { records.toList() }
      .filter { request.recordType.isInstance(it) && !span(it).first.isAfter(range.endTime) && !span(it).second.isBefore(range.startTime) }
      .sortedBy { span(it).first }
      .map { request.recordType.javaObjectType.cast(it) }
    val offset = request.pageToken?.toInt() ?: 0
    val next = offset + request.pageSize
    return ReadRecordsResponse(matching.drop(offset).take(request.pageSize), if (next < matching.size) next.toString() else null)
  }

  private fun span(record: Record): Pair<Instant, Instant> = when (record) {
    is InstantaneousRecord -> record.time to record.time
    is IntervalRecord -> record.startTime to record.endTime
    else -> throw IllegalArgumentException("Unknown record ${record::class.simpleName}")
  }

  companion object {
    private val stores = WeakHashMap<Context, HealthConnectClient>()

    /** The device's store: one per application, shared by every caller in it. */
    fun getOrCreate(context: Context): HealthConnectClient =
      synchronized(stores) { stores.getOrPut(context.applicationContext) { HealthConnectClient() } }
  }
}
