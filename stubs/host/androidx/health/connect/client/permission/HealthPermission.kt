// Stand-in for Health Connect's permission names: the read permission of each record type the app
// reads.
package androidx.health.connect.client.permission

import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.SkinTemperatureRecord
import kotlin.reflect.KClass

object HealthPermission {
  /**
   * Types outside these five throw here, while the library names a read permission for every
   * record type it defines.
   */
  fun getReadPermission(recordType: KClass<out Record>): String = "android.permission.health.READ_" + when (recordType) {
    HeartRateRecord::class -> "HEART_RATE"
    HeartRateVariabilityRmssdRecord::class -> "HEART_RATE_VARIABILITY"
    RespiratoryRateRecord::class -> "RESPIRATORY_RATE"
    OxygenSaturationRecord::class -> "OXYGEN_SATURATION"
    SkinTemperatureRecord::class -> "SKIN_TEMPERATURE"
    else -> throw IllegalArgumentException("No read permission for ${recordType.simpleName}")
  }
}
