// Stand-in for Health Connect's record types: the vitals the app reads, each with its time (or time
// span), values and metadata.
package androidx.health.connect.client.records

import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.TemperatureDelta
import java.time.Instant

interface Record {
  val metadata: Metadata
}

/** A record taken at one instant. */
interface InstantaneousRecord : Record {
  val time: Instant
}

/** A record spanning a time range, holding samples within it. */
interface IntervalRecord : Record {
  val startTime: Instant
  val endTime: Instant
}

class HeartRateRecord(
  override val startTime: Instant,
  override val endTime: Instant,
  val samples: List<Sample>,
  override val metadata: Metadata,
) : IntervalRecord {
  class Sample(val time: Instant, val beatsPerMinute: Long)
}

class HeartRateVariabilityRmssdRecord(
  override val time: Instant,
  val heartRateVariabilityMillis: Double,
  override val metadata: Metadata,
) : InstantaneousRecord

class RespiratoryRateRecord(override val time: Instant, val rate: Double, override val metadata: Metadata) : InstantaneousRecord

class OxygenSaturationRecord(override val time: Instant, val percentage: Percentage, override val metadata: Metadata) : InstantaneousRecord

class SkinTemperatureRecord(
  override val startTime: Instant,
  override val endTime: Instant,
  val deltas: List<Delta>,
  override val metadata: Metadata,
) : IntervalRecord {
  class Delta(val time: Instant, val delta: TemperatureDelta)
}
