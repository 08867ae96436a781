// Stand-in for Health Connect's units: a percentage and a temperature difference.
package androidx.health.connect.client.units

class Percentage(val value: Double)

class TemperatureDelta(val celsius: Double)
