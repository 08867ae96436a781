// Stand-in for Health Connect's time range filter: the instants a read covers.
package androidx.health.connect.client.time

import java.time.Instant

class TimeRangeFilter private constructor(val startTime: Instant, val endTime: Instant) {
  companion object {
    fun between(startTime: Instant, endTime: Instant) = TimeRangeFilter(startTime, endTime)
  }
}
