// Stand-in for Health Connect's feature availability: this device's store reports skin temperature
// (feature 2) as available (status 2) and no other feature (status 1, unavailable).
package androidx.health.connect.client

class HealthConnectFeatures internal constructor() {
  fun getFeatureStatus(feature: Int): Int = if (feature == 2) 2 else 1
}
