// Stand-in for Health Connect's record metadata: the app that wrote a record, the device it came
// from, and how it was recorded.
package androidx.health.connect.client.records.metadata

class Metadata(
  val dataOrigin: DataOrigin,
  val recordingMethod: Int = RECORDING_METHOD_AUTOMATICALLY_RECORDED,
  val device: Device? = null,
) {
  companion object {
    const val RECORDING_METHOD_AUTOMATICALLY_RECORDED = 2
    const val RECORDING_METHOD_MANUAL_ENTRY = 3
  }
}

class DataOrigin(val packageName: String)

class Device(val manufacturer: String?, val model: String?, val type: Int)
