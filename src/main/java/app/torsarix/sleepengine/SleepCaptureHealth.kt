/*
 * Tracks capture health against an injectable clock in seconds: audio received versus audio
 * analyzed, the longest gaps between samples and before analysis, and restart counts. received()
 * opens an unprocessed span, and analyzed() or excluded() closes it. payload() reports all of this
 * in milliseconds.
 */
package app.torsarix.sleepengine

internal class SleepCaptureHealth(private val now: () -> Double = { System.nanoTime() / 1_000_000_000.0 }) {
    companion object { const val SCHEMA_VERSION = 2; const val STALL_SECONDS = 20.0 }
    private var lastSample: Double? = null
    private var attemptAt = 0.0; private var unprocessedSince: Double? = null
    private var maxAnalysisGap = 0.0
    private var receivedMs = 0.0; private var analyzedMs = 0.0; private var maxGap = 0.0
    private var restarts = 0; private var failures = 0; private var rate = 0; private var hasAttempt = false

    @Synchronized fun reset() { lastSample = null; unprocessedSince = null; maxAnalysisGap = 0.0; attemptAt = now(); receivedMs = 0.0; analyzedMs = 0.0; maxGap = 0.0; restarts = 0; failures = 0; rate = 0; hasAttempt = false }
    // The first attempt after reset only arms stall detection; each later attempt counts as a
    // restart.
    @Synchronized fun attemptedRestart() { if (hasAttempt) restarts += 1; hasAttempt = true; attemptAt = now(); unprocessedSince = null }
    @Synchronized fun failedRestart() { failures += 1 }
    // Adds frames*1000/sampleRate milliseconds, so 1600 frames at 16000 Hz adds 100.0. The gap is
    // measured before lastSample moves forward.
    @Synchronized fun received(frames: Int, sampleRate: Int) { if (frames <= 0 || sampleRate <= 0) return; val t = now(); maxGap = maxOf(maxGap, t - sampleGapStartLocked()); lastSample = t; if (unprocessedSince == null) unprocessedSince = t; receivedMs += frames * 1000.0 / sampleRate; rate = sampleRate }
    @Synchronized fun analyzed(frames: Int, sampleRate: Int) { if (frames <= 0 || sampleRate <= 0) return; analyzedMs += frames * 1000.0 / sampleRate; progressLocked() }
    @Synchronized fun excluded() { progressLocked() }
    @Synchronized fun isStalled(): Boolean = hasAttempt && now() - sampleGapStartLocked() >= STALL_SECONDS
    // This is true while samples still arrive (the last one less than 20 s ago) but nothing has
    // been analyzed or excluded for at least 20 s.
    @Synchronized fun isAnalysisStalled(): Boolean { val since = unprocessedSince ?: return false; val last = lastSample ?: return false; return now() - last < STALL_SECONDS && now() - since >= STALL_SECONDS }
    // A sample gap runs from the later of the last sample and the last attempt.
    private fun sampleGapStartLocked(): Double = maxOf(lastSample ?: attemptAt, attemptAt)
    private fun progressLocked() { unprocessedSince?.let { maxAnalysisGap = maxOf(maxAnalysisGap, now() - it) }; unprocessedSince = null }
    private fun ongoingAnalysisGap(): Double { val since = unprocessedSince ?: return 0.0; return (lastSample ?: since) - since }
    // The maxima include the gap still in progress. Audio totals round to the nearest millisecond,
    // while gaps truncate.
    @Synchronized fun payload(): Map<String, Any> = mapOf("version" to SCHEMA_VERSION, "receivedAudioMs" to Math.rint(receivedMs).toLong(), "analyzedAudioMs" to Math.rint(analyzedMs).toLong(), "maxSampleGapMs" to (maxOf(0.0, maxOf(maxGap, now() - sampleGapStartLocked())) * 1000).toLong(), "maxAnalysisGapMs" to (maxOf(0.0, maxOf(maxAnalysisGap, ongoingAnalysisGap())) * 1000).toLong(), "restartCount" to restarts, "restartFailureCount" to failures, "sampleRate" to rate)
}
