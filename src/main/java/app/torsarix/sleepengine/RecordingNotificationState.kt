/*
 * Immutable snapshot of the recording start time and whether the microphone is listening.
 */
package app.torsarix.sleepengine

data class RecordingNotificationState(val startedAtMs: Long, val isListening: Boolean)
