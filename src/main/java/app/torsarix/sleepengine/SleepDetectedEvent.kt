/*
 * Immutable record of one detected event: kind, start, duration, confidence.
 */
package app.torsarix.sleepengine

data class SleepDetectedEvent(
    val kind: String,
    val startedAtMs: Long,
    val durationMs: Int,
    val confidence: Double,
)
