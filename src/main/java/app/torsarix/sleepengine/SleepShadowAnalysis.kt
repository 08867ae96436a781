package app.torsarix.sleepengine

import android.os.SystemClock
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * Runs the V2 analyzer, and an optional sound classifier, beside the
 * production analyzer and produces a diagnostic diff. A V2 failure only
 * changes this object's own status.
 */
class SleepShadowAnalysis(
    private val analyzer: SleepAnalyzerV2 = SleepAnalyzerV2(),
    private val classifier: SleepSoundClassifier? = null,
    /**
     * Whether the V2 engine is the primary one; gates primaryNight() and
     * primaryRunning.
     */
    val engine: Boolean = true,
    /** Uptime clock used to time the analyzer calls. */
    private val uptimeMs: () -> Long = { SystemClock.uptimeMillis() },
) {
    sealed class Status {
        object Running : Status()
        data class Disabled(val reason: String) : Status()
        data class Failed(val reason: String) : Status()
    }

    /** Read from several threads; the cost counters are guarded by [lock]. */
    @Volatile
    private var status: Status = Status.Running
    private val lock = Any()
    private var processingSeconds = 0.0
    private var audioSeconds = 0.0
    private var lifetimeProcessingSeconds = 0.0
    private var lifetimeAudioSeconds = 0.0
    private var sampleRate: Double = 16_000.0

    init {
        classifier?.let {
            // A missing L2 channel marks this run as failed.
            runCatching {
                // Checked only when a classifier is present; callbacks are registered even after
                // this fails.
                analyzer.requireL2Snoring()
            }.onFailure { status = Status.Failed(it.javaClass.simpleName) }
            // Classifier callbacks forward to the analyzer; a failure only
            // disables this run.
            it.onAwakeSound { event, suppressMs ->
                guarded { analyzer.noteAwakeSound(event, suppressMs) }
            }
            it.onSnoringSound { event, lateCommitMs ->
                guarded { analyzer.noteSnoringSound(event, lateCommitMs) }
            }
        }
    }

    val currentStatus: Status
        get() = status

    // Returns false, and marks the run failed, when the analyzer rejects the clock.
    fun setClock(clock: () -> Long): Boolean =
        guarded { analyzer.setClock(clock) }

    fun reset(sampleRate: Double) {
        synchronized(lock) {
            // A reset makes a disabled or failed run live again.
            status = Status.Running
            processingSeconds = 0.0
            audioSeconds = 0.0
            lifetimeProcessingSeconds = 0.0
            lifetimeAudioSeconds = 0.0
            // Non-finite or non-positive rates fall back to 16000 Hz, so the audio-time division
            // stays positive and finite. Only the cost accounting uses the fallback; the analyzer
            // and classifier receive the rate as passed.
            this.sampleRate = sampleRate.takeIf {
                it.isFinite() && it > 0.0
            } ?: 16_000.0
        }
        guarded { analyzer.reset(sampleRate) }
        // The classifier resets with the capture.
        classifier?.reset(sampleRate)
    }

    /** Releases the classifier; failures are ignored. */
    fun releaseClassifier() {
        runCatching { classifier?.release() }
    }

    fun resumeCapture(sampleRate: Double) {
        synchronized(lock) {
            this.sampleRate = sampleRate.takeIf {
                it.isFinite() && it > 0.0
            } ?: 16_000.0
        }
        // The rate is stored even when the run is stopped, but only a running run resumes the
        // analyzer and classifier.
        if (status == Status.Running) {
            guarded { analyzer.resumeCapture(sampleRate) }
            // Classifier exceptions here reach the caller.
            classifier?.resumeCapture(sampleRate)
        }
    }

    fun discardAudioWindow() {
        if (status == Status.Running) {
            guarded { analyzer.discardAudioWindow() }
            classifier?.discardAudioWindow()
        }
    }

    fun ingest(samples: FloatArray, count: Int) {
        if (count <= 0 || status != Status.Running) return
        val start = uptimeMs()
        // An analyzer failure skips both the classifier feed and the cost accounting.
        if (!guarded { analyzer.ingest(samples, count) }) return
        // A clock that steps backwards counts as zero cost rather than negative.
        val elapsed = max(0L, uptimeMs() - start) / 1000.0
        feedClassifier(samples, count)
        synchronized(lock) {
            // Another thread may have changed the status since the unlocked check, so cost is only
            // counted while the run is still running.
            if (status != Status.Running) return
            processingSeconds += elapsed
            lifetimeProcessingSeconds += elapsed
            // Audio time comes from the sample count, e.g. 1600 samples at 16000 Hz add 0.1 s.
            val seconds = count / sampleRate
            audioSeconds += seconds
            lifetimeAudioSeconds += seconds
            when {
                // One oversized call disables the run on its own.
                elapsed > SINGLE_CALL_BUDGET_SECONDS -> {
                    status = Status.Disabled("cpu_budget")
                    return
                }
                // The cost window is measured in captured-audio time;
                // incomplete windows are not enforced.
                audioSeconds >= COST_WINDOW_SECONDS -> {
                    // For example, 7 s of processing over 60 s of audio gives about 0.117 and
                    // disables the run; exactly 6 s gives 0.1, which is not over budget.
                    if (processingSeconds / audioSeconds > COST_BUDGET) {
                        status = Status.Disabled("cpu_budget")
                    }
                    // The window counters restart after every full window whatever the verdict;
                    // the lifetime counters keep growing for the diff.
                    processingSeconds = 0.0
                    audioSeconds = 0.0
                }
            }
        }
    }

    /** Best effort: classifier failures never affect this run's status. */
    private fun feedClassifier(samples: FloatArray, count: Int) {
        val soundClassifier = classifier
        if (soundClassifier != null && status == Status.Running) {
            try {
                // The context is read after the analyzer has taken these same samples.
                val (atMs, level) = analyzer.classifierContext()
                soundClassifier.ingest(samples, count, atMs, SleepSoundClassifier.gainDb(level))
            } catch (_: Throwable) {
            }
        }
    }

    fun ingestAcceleration(magnitude: Double) {
        if (status != Status.Running) return
        guarded { analyzer.ingestAcceleration(magnitude) }
    }

    fun noteCaptureEvent(reason: String) {
        // Best effort; never throws.
        runCatching { analyzer.noteCaptureEvent(reason) }
    }

    /**
     * True only while the engine flag is set, this run is running and the
     * classifier is running.
     */
    val primaryRunning: Boolean
        get() = engine && status == Status.Running &&
            classifier?.currentStatus == SleepSoundClassifier.Status.Running

    /**
     * The V2 night for the primary engine, or a named fallback reason.
     * Null when the engine flag is off.
     */
    fun primaryNight(startedAtMs: Long, endedAtMs: Long): PrimaryNight? {
        if (!engine) return null
        // Any exception, including one from the non-null assertions below, becomes a "v2_"
        // fallback named after its class; the run's status is left as it is.
        return runCatching {
            val current = status
            // A stopped run takes no snapshot, so fallbackReason sees a null snapshot.
            val v2 = if (current == Status.Running) analyzer.snapshot() else null
            val fallback = SleepEngineV2.fallbackReason(
                current, classifier?.currentStatus, v2
            )
            if (fallback != null) {
                PrimaryNight(null, fallback)
            } else {
                // Without a fallback reason both the snapshot and the
                // classifier are present.
                val snapshot = v2!!
                val events = classifier!!.soundEventSnapshot().first
                SleepEngineV2.night(snapshot, events, startedAtMs, endedAtMs)
                    ?.let { PrimaryNight(it, null) }
                    ?: PrimaryNight(null, "no_onset")
            }
        }.getOrElse { error ->
            PrimaryNight(null, "v2_${error.javaClass.simpleName}")
        }
    }

    /** Live view of the primary engine for a night that has not ended. */
    fun liveView(startedAtMs: Long, nowMs: Long): LiveView? {
        if (!primaryRunning) return null
        // primaryRunning already requires a running classifier; this only gives a non-null local.
        val soundClassifier = classifier ?: return null
        return runCatching {
            val snapshot = analyzer.snapshot()
            val events = soundClassifier.soundEventSnapshot().first
            // The current time stands in for the night's end, so activity within the wake window
            // of now ends the sleep there.
            val bounds = v2Bounds(snapshot, startedAtMs, nowMs)
            LiveView(
                counts = SleepEngineV2.eventCounts(
                    snapshot, events, bounds.asleepMs, null
                ),
                sleepMs = bounds.sleepMs,
                asleepAtMs = bounds.asleepMs,
            )
        }.getOrNull()
    }

    data class LiveView(
        val counts: Map<String, Int>,
        val sleepMs: Int,
        val asleepAtMs: Long?,
    )

    data class PrimaryNight(
        val night: SleepEngineV2.Night?,
        val fallback: String?,
    )

    fun takeClosedEvents(): List<SleepDetectedEvent> {
        if (status != Status.Running) return emptyList()
        return runCatching {
            val snoreEvents = analyzer.takeClosedSnores()
            val classifierEvents = classifier?.takeClosedSoundEvents() ?: emptyList()
            // Inside the inline runCatching this returns from takeClosedEvents itself.
            if (snoreEvents.isEmpty() && classifierEvents.isEmpty()) return emptyList()

            // Talk events are checked against the V2 onset.
            val asleepAtMs = if (classifierEvents.any { it.kind == "talk" }) {
                // The snapshot is taken only when a talk event needs the onset; otherwise the
                // onset passed on is null.
                analyzer.snapshot().asleepAtMs
            } else null
            val events = snoreEvents.mapTo(ArrayList<SleepDetectedEvent>()) {
                SleepDetectedEvent(it.kind, it.startedAtMs, it.durationMs, it.confidence)
            }
            for (event in classifierEvents) {
                if (SleepEngineV2.included(event, asleepAtMs, null)) {
                    events.add(SleepEngineV2.soundEvent(event))
                }
            }
            events
        }.getOrDefault(emptyList())
    }

    fun currentEvents(): List<SleepDetectedEvent> {
        if (status != Status.Running) return emptyList()
        return runCatching {
            val snapshot = analyzer.snapshot()
            val events = classifier?.soundEventSnapshot()?.first ?: emptyList()
            SleepEngineV2.events(snapshot, events, snapshot.asleepAtMs, null)
        }.getOrDefault(emptyList())
    }

    /**
     * Diagnostic diff between the V1 night and this V2 run, with the
     * classifier summary under "l2" when available. asleepMs/awakeMs are
     * relative to night start. Null when even the snapshot-free diff fails.
     */
    fun diffPayload(
        v1: SleepAnalyzer.Snapshot,
        v1AsleepMs: Long,
        v1AwakeMs: Long,
        v1SleepMs: Int,
        v1UnobservedMs: Int,
        startedAtMs: Long,
        endedAtMs: Long,
    ): Map<String, Any>? {
        var costRatio = 0.0
        var diffAudioSeconds = 0.0
        // Both counters are copied under the lock, so the ratio and the audio time come from the
        // same moment.
        synchronized(lock) {
            // Whole-night cost, independent of the enforcement window.
            costRatio = if (lifetimeAudioSeconds > 0.0) {
                lifetimeProcessingSeconds / lifetimeAudioSeconds
            } else {
                0.0
            }
            diffAudioSeconds = lifetimeAudioSeconds
        }
        // A failed snapshot marks the run failed before the diff reads the status, so the payload
        // reports it.
        val v2 = runCatching { analyzer.snapshot() }
            .onFailure { status = Status.Failed(it.javaClass.simpleName) }
            .getOrNull()
        return runCatching {
            val payload = diff(
                v1, v1AsleepMs, v1AwakeMs, v1SleepMs, v1UnobservedMs,
                v2, status, costRatio, diffAudioSeconds, startedAtMs, endedAtMs
            )
            val l2 = classifier?.let { soundClassifier ->
                runCatching {
                    // Without a snapshot the summary gets no snore spans; a summary failure drops
                    // only the "l2" entry.
                    soundClassifier.summary(v2?.snoreSpans ?: emptyList())
                }.getOrNull()
            }
            if (l2 == null) payload else payload + ("l2" to l2)
        }.getOrElse {
            // The diff failed: mark the run failed and retry without V2 data.
            status = Status.Failed(it.javaClass.simpleName)
            // The retry passes zero cost and audio time along with the null snapshot.
            runCatching {
                diff(
                    v1, v1AsleepMs, v1AwakeMs, v1SleepMs, v1UnobservedMs,
                    null, status, 0.0, 0.0, startedAtMs, endedAtMs
                )
            }.getOrNull()
        }
    }

    // Catches every Throwable and overwrites any earlier status, including Disabled, with Failed.
    private inline fun guarded(action: () -> Unit): Boolean = runCatching {
        action()
    }.fold(
        onSuccess = { true },
        onFailure = {
            // Only this run disables itself; the exception goes no further.
            status = Status.Failed(it.javaClass.simpleName)
            false
        }
    )

    companion object {
        const val DIFF_VERSION = 1

        /**
         * Sleep ends at the last activity when that activity lies within
         * this window before the night's end.
         */
        const val WAKE_WINDOW_MS = 300_000L

        /** Captured-audio window over which the cost budget is enforced. */
        const val COST_WINDOW_SECONDS = 60.0

        /** Maximum ratio of processing time to captured-audio time. */
        const val COST_BUDGET = 0.1

        /** Maximum processing time of a single ingest() call. */
        const val SINGLE_CALL_BUDGET_SECONDS = 2.0

        /** Capture events this close to a gap, in either direction, are attached to it. */
        const val GAP_EVENT_SLACK_MS = 5_000L

        const val MAXIMUM_GAP_EVENTS = 4

        /** Only the longest gaps are reported. */
        const val MAXIMUM_REPORTED_GAPS = 24

        /**
         * Build one night's shadow analyzer, or null when construction
         * itself fails.
         */
        fun forNight(
            clock: () -> Long,
            engine: Boolean = true,
            /** Construction failure degrades to a null classifier. */
            makeClassifier: () -> SleepSoundClassifier? = { null },
        ): SleepShadowAnalysis? = runCatching {
            SleepShadowAnalysis(
                analyzer = SleepAnalyzerV2(clock),
                classifier = runCatching { makeClassifier() }.getOrNull(),
                engine = engine,
            )
        }.getOrNull()

        /**
         * Reduction of one paired night: the run's status and cost, the
         * V1 block and, when a V2 snapshot exists, the V2 block, the
         * V2 - V1 delta and the gaps.
         */
        fun diff(
            v1: SleepAnalyzer.Snapshot,
            v1AsleepMs: Long,
            v1AwakeMs: Long,
            v1SleepMs: Int,
            v1UnobservedMs: Int,
            v2: SleepAnalyzerV2.Snapshot?,
            status: Status,
            /** Processing seconds divided by captured-audio seconds. */
            costRatio: Double,
            audioSeconds: Double,
            startedAtMs: Long,
            endedAtMs: Long,
        ): Map<String, Any> {
            val version = v2?.version ?: SleepAnalyzerV2.VERSION
            val payload = mutableMapOf<String, Any>(
                "version" to DIFF_VERSION,
                "analyzer" to version,
                "costRatio" to (finite(costRatio) ?: 0.0),
                // Whole seconds.
                "audioSeconds" to (milliseconds(audioSeconds * 1000) / 1000),
            )
            when (status) {
                // A run still running when the diff is built is reported as complete.
                Status.Running -> payload["status"] = "complete"
                is Status.Disabled -> {
                    payload["status"] = "disabled"
                    payload["reason"] = status.reason
                }
                is Status.Failed -> {
                    payload["status"] = "failed"
                    payload["reason"] = status.reason
                }
            }
            payload["v1"] = mutableMapOf<String, Any>(
                "sleepMs" to v1SleepMs,
                "asleepMs" to milliseconds((v1AsleepMs - startedAtMs).toDouble()),
                "awakeMs" to milliseconds((v1AwakeMs - startedAtMs).toDouble()),
                "unobservedMs" to v1UnobservedMs,
                "snoreMs" to v1.snoreMs,
                "snoreCount" to (v1.counts["snore"] ?: 0),
                "noiseCount" to (v1.counts["noise"] ?: 0),
            ).also { block ->
                finite(v1.quietRatio)?.let { block["quietRatio"] = it }
            }
            // Without a snapshot the payload has no v2, delta or gaps entries.
            if (v2 == null) return payload

            val bounds = v2Bounds(v2, startedAtMs, endedAtMs)
            val decision = mutableMapOf<String, Any>(
                "onset" to (v2.asleepAtMs != null),
                "sleepMs" to bounds.sleepMs,
                "unobservedMs" to bounds.unobservedMs,
                "awakenings" to v2.awakenings,
                "awakeningsMs" to v2.awakeningsMs,
                "snoreMs" to v2.snoreMs,
                "snoreCount" to v2.snoreEvents,
                "epochs" to mapOf(
                    "total" to v2.totalEpochs,
                    "quiet" to v2.quietEpochs,
                    "active" to v2.activeEpochs,
                    "unknown" to v2.unknownEpochs,
                ),
                "loudSeconds" to v2.loudSeconds,
                "movementCount" to v2.movementCount,
                "noiseCount" to v2.noiseEvents.size,
            )
            bounds.asleepMs?.let {
                decision["asleepMs"] = milliseconds((it - startedAtMs).toDouble())
            }
            bounds.awakeMs?.let {
                decision["awakeMs"] = milliseconds((it - startedAtMs).toDouble())
            }
            // Which rule chose the onset, when there is one.
            v2.onsetRule?.let { decision["onsetRule"] = it }
            v2.strictAsleepAtMs?.let {
                decision["strictAsleepMs"] = milliseconds((it - startedAtMs).toDouble())
            }
            if (v2.timeline.isNotEmpty()) decision["timeline"] = v2.timeline
            // Non-finite measurements are omitted.
            finite(v2.snoreMeanSnrDb)?.let { decision["snoreMeanSnrDb"] = it }
            finite(v2.coverageRatio)?.let { decision["coverageRatio"] = it }
            finite(v2.baselineDbfs)?.let { decision["baselineDbfs"] = it }
            payload["v2"] = decision

            payload["delta"] = mutableMapOf<String, Any>(
                "sleepMs" to (bounds.sleepMs - v1SleepMs),
                "snoreMs" to (v2.snoreMs - v1.snoreMs),
                "unobservedMs" to (bounds.unobservedMs - v1UnobservedMs),
            ).also { delta ->
                bounds.asleepMs?.let {
                    // Absolute instants are compared, which equals the difference of the
                    // start-relative values.
                    delta["asleepMs"] = milliseconds((it - v1AsleepMs).toDouble())
                }
                bounds.awakeMs?.let {
                    delta["awakeMs"] = milliseconds((it - v1AwakeMs).toDouble())
                }
            }
            payload["gaps"] = gapsPayload(v2.gaps, v2.captureEvents, startedAtMs, endedAtMs)
            return payload
        }

        /**
         * Gaps clipped to the night; the longest [MAXIMUM_REPORTED_GAPS]
         * are kept in start order. Each carries up to [MAXIMUM_GAP_EVENTS]
         * distinct capture-event reasons within [GAP_EVENT_SLACK_MS] of it.
         */
        fun gapsPayload(
            gaps: List<SleepAnalyzer.Gap>,
            events: List<SleepAnalyzerV2.CaptureEvent>,
            startedAtMs: Long,
            endedAtMs: Long,
        ): List<Map<String, Any>> {
            val clipped = gaps.map {
                // Gaps wholly outside the night end at or before their clipped start and are
                // dropped.
                max(it.startMs, startedAtMs) to min(it.endMs, endedAtMs)
            }.filter { (start, end) -> end > start }
                .sortedByDescending { (start, end) -> end - start }
                .take(MAXIMUM_REPORTED_GAPS)
                .sortedBy { (start, _) -> start }
            return clipped.map { (startMs, endMs) ->
                val reasons = mutableListOf<String>()
                for (event in events) {
                    if (
                        event.atMs in (startMs - GAP_EVENT_SLACK_MS)..(endMs + GAP_EVENT_SLACK_MS) &&
                        event.reason !in reasons
                    ) {
                        reasons.add(event.reason)
                        if (reasons.size == MAXIMUM_GAP_EVENTS) break
                    }
                }
                mapOf(
                    "startMs" to milliseconds((startMs - startedAtMs).toDouble()),
                    "endMs" to milliseconds((endMs - startedAtMs).toDouble()),
                    "events" to reasons,
                )
            }
        }

        /**
         * Sleep bounds from the V2 onset. Sleep ends at the last activity
         * when it lies within [WAKE_WINDOW_MS] of the end, otherwise at
         * the end; gaps and awakenings are subtracted from the sleep time.
         * Without an onset only the unobserved time is set.
         */
        fun v2Bounds(
            snapshot: SleepAnalyzerV2.Snapshot,
            startedAtMs: Long,
            endedAtMs: Long,
        ): Bounds {
            val asleepAtMs = snapshot.asleepAtMs
                ?: return Bounds(
                    null,
                    null,
                    0,
                    unobserved(snapshot.gaps, startedAtMs, endedAtMs),
                )
            val endMs = snapshot.lastActiveAtMs?.let { last ->
                if (last > asleepAtMs && endedAtMs - last < WAKE_WINDOW_MS) last else endedAtMs
            } ?: endedAtMs
            // Only gap time between onset and awake time is subtracted from the sleep.
            val unobserved = unobserved(snapshot.gaps, asleepAtMs, endMs)
            val durationMs = milliseconds((endMs - asleepAtMs).toDouble())
            return Bounds(
                asleepMs = asleepAtMs,
                awakeMs = endMs,
                sleepMs = max(0, durationMs - unobserved - snapshot.awakeningsMs),
                unobservedMs = unobserved,
            )
        }

        private fun unobserved(
            gaps: List<SleepAnalyzer.Gap>,
            startMs: Long,
            endMs: Long,
        ): Int = milliseconds(gaps.sumOf {
            // Each gap counts only its overlap with the range; a disjoint gap adds zero.
            max(0L, min(it.endMs, endMs) - max(it.startMs, startMs))
        }.toDouble())

        /**
         * Rounds to an Int, clamping out-of-range values; non-finite
         * values become 0.
         */
        fun milliseconds(value: Double): Int {
            if (!value.isFinite()) return 0
            // Clamped before toInt so out-of-range values saturate instead of wrapping.
            return max(
                Int.MIN_VALUE.toLong(),
                min(Int.MAX_VALUE.toLong(), value.roundToLong())
            ).toInt()
        }

        /** Rounds to four decimals; null and non-finite values become null. */
        fun finite(value: Double?): Double? =
            value?.takeIf(Double::isFinite)
                ?.let { ((it * 10_000).roundToLong()) / 10_000.0 }

        /** Sleep bounds of a V2 night, asleep/awake as absolute instants. */
        data class Bounds(
            val asleepMs: Long?,
            val awakeMs: Long?,
            val sleepMs: Int,
            val unobservedMs: Int,
        )
    }
}
