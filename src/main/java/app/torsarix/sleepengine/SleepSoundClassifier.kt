package app.torsarix.sleepengine

import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * The night's sound classification (L2): feeds capture audio to a window classifier backend,
 * reports snoring and awake (media) sounds to listeners and keeps talk, cough and irregular
 * breathing as sound events. No method throws; a backend failure only changes [currentStatus].
 */
class SleepSoundClassifier(
    private val backendName: String,
    private val backendFactory: (Double) -> SoundWindowClassifying?,
    private val onClose: () -> Unit,
) {
    sealed class Status {
        object Running : Status()
        data class Disabled(val reason: String) : Status()
        data class Failed(val reason: String) : Status()
    }

    /** A classified sound between two session instants, in milliseconds. */
    data class SoundEvent(
        val kind: String,
        val startMs: Long,
        val endMs: Long,
        val confidence: Double,
    )

    /** Capture, publish, checkpoint and stop threads call in; [lock] guards the state below. */
    private val lock = Any()
    @Volatile
    private var status: Status = Status.Disabled(NOT_STARTED)
    @Volatile
    private var awakeListener: ((Long, Long) -> Unit)? = null
    @Volatile
    private var snoringListener: ((Long, Long) -> Unit)? = null
    private var backend: SoundWindowClassifying? = null
    private var rate = DEFAULT_RATE
    /** Frames fed to the current backend; the last chunk ended at frame [frames] and [anchorMs]. */
    private var frames = 0L
    private var anchorMs = 0L
    private var gained = FloatArray(0)
    private var windows = 0
    private var awakeMs = 0L
    private val snoring = ArrayList<SleepAnalyzerV2.Span>()
    private val events = ArrayList<SoundEvent>()
    private val closed = ArrayList<SoundEvent>()
    private val open = LinkedHashMap<String, SoundEvent>()

    val currentStatus: Status
        get() = status

    /** Receives the start and end of each window heard as media. */
    fun onAwakeSound(listener: (Long, Long) -> Unit) {
        awakeListener = listener
    }

    /** Receives the start and end of each window heard as snoring. */
    fun onSnoringSound(listener: (Long, Long) -> Unit) {
        snoringListener = listener
    }

    /** Starts a night: no events, and a backend built for [sampleRate]. */
    fun reset(sampleRate: Double) {
        synchronized(lock) {
            windows = 0
            awakeMs = 0L
            snoring.clear()
            events.clear()
            closed.clear()
            open.clear()
            startLocked(sampleRate)
        }
    }

    /**
     * Continues the night after a capture break: the partial window is dropped, and a changed
     * rate gets a new backend. Does nothing once stopped or released.
     */
    fun resumeCapture(sampleRate: Double) = notifying { calls ->
        if (status != Status.Running || backend == null) return@notifying
        if (validRate(sampleRate) == rate) {
            discardLocked(calls)
        } else {
            closeOpenLocked()
            startLocked(sampleRate)
        }
    }

    /** Drops the partial window; events never join across the break. */
    fun discardAudioWindow() = notifying(::discardLocked)

    /** Feeds [count] samples whose last one was captured at [atMs], raised by [gainDb]. */
    fun ingest(samples: FloatArray, count: Int, atMs: Long, gainDb: Double) = notifying { calls ->
        val current = backend ?: return@notifying
        val length = minOf(count, samples.size)
        if (length <= 0 || status != Status.Running) return@notifying
        checkedLocked {
            val found = current.analyze(amplified(samples, length, gainDb), length, frames)
            frames += length
            anchorMs = atMs
            found.forEach { noteLocked(it, calls) }
        }
    }

    /** Closes the backend and calls onClose; the night's events stay readable. */
    fun release() {
        synchronized(lock) {
            closeOpenLocked()
            closeBackendLocked()
        }
        runCatching(onClose)
    }

    /** The night's events (open ones included) in start order, and the spans heard as snoring. */
    fun soundEventSnapshot(): Pair<List<SoundEvent>, List<SleepAnalyzerV2.Span>> =
        synchronized(lock) { (events + open.values).sortedBy { it.startMs } to snoring.toList() }

    /** Events closed since the last call. */
    fun takeClosedSoundEvents(): List<SoundEvent> = synchronized(lock) {
        closed.toList().also { closed.clear() }
    }

    /** The night's L2 block, comparing the V2 analyzer's [snoreSpans] with the snoring heard. */
    fun summary(snoreSpans: List<SleepAnalyzerV2.Span>): Map<String, Any> = synchronized(lock) {
        val current = status
        mutableMapOf<String, Any>(
            "backend" to backendName,
            "status" to when (current) {
                Status.Running -> "complete"
                is Status.Disabled -> "disabled"
                is Status.Failed -> "failed"
            },
            "windows" to windows,
            "eventCounts" to (events + open.values).groupingBy { it.kind }.eachCount(),
            "snoringMs" to SleepShadowAnalysis.milliseconds(
                snoring.sumOf { it.endMs - it.startMs }.toDouble()
            ),
            "awakeSoundMs" to SleepShadowAnalysis.milliseconds(awakeMs.toDouble()),
            "v2Snores" to snoreSpans.size,
            "v2SnoresHeard" to snoreSpans.count {
                SleepAnalyzerV2.Onset.overlaps(snoring, it.startMs, it.endMs)
            },
        ).also { block ->
            when (current) {
                is Status.Disabled -> block["reason"] = current.reason
                is Status.Failed -> block["reason"] = current.reason
                Status.Running -> Unit
            }
        }
    }

    private fun startLocked(sampleRate: Double) {
        closeBackendLocked()
        rate = validRate(sampleRate)
        frames = 0L
        status = try {
            backendFactory(rate)?.let {
                backend = it
                Status.Running
            } ?: Status.Disabled(UNAVAILABLE)
        } catch (error: Throwable) {
            Status.Failed(YamnetWindows.failureReason(error))
        }
    }

    private fun discardLocked(calls: MutableList<() -> Unit>) {
        val current = backend ?: return
        checkedLocked { current.finish().forEach { noteLocked(it, calls) } }
        closeOpenLocked()
    }

    /** Runs [action] on the backend; its failure or a throw stops classification. */
    private inline fun checkedLocked(action: () -> Unit) {
        val reason = try {
            action()
            backend?.failure
        } catch (error: Throwable) {
            YamnetWindows.failureReason(error)
        } ?: return
        status = Status.Failed(reason)
        closeOpenLocked()
        closeBackendLocked()
    }

    private fun noteLocked(window: SoundWindow, calls: MutableList<() -> Unit>) {
        val startMs = msAt(window.startFrame)
        val endMs = msAt(window.startFrame + window.frames)
        if (endMs <= startMs) return
        windows += 1
        val heard = HashMap<String, Double>()
        for ((label, kind) in KINDS) {
            val score = window.confidences[label]?.takeIf { it >= HEARD_SCORE } ?: continue
            heard[kind] = max(heard[kind] ?: 0.0, score)
        }
        if (heard.containsKey(MEDIA)) {
            // Speech heard with music or television belongs to the media, not to sleep talk.
            heard.remove(TALK)
            awakeMs += endMs - startMs
            val listener = awakeListener
            if (listener != null) calls += { listener(startMs, endMs) }
        }
        if (heard.containsKey(SNORE)) {
            SleepAnalyzerV2.add(SleepAnalyzerV2.Span(startMs, endMs), snoring)
            val listener = snoringListener
            if (listener != null) calls += { listener(startMs, endMs) }
        }
        for (kind in EVENT_KINDS) {
            val score = heard[kind]
            val current = open[kind]
            if (current != null && (score == null || startMs > current.endMs + JOIN_MS)) {
                closeLocked(kind)
            }
            if (score == null) continue
            open[kind] = open[kind]?.let {
                it.copy(endMs = max(it.endMs, endMs), confidence = max(it.confidence, score))
            } ?: SoundEvent(kind, startMs, endMs, score)
        }
    }

    private fun closeLocked(kind: String) {
        val event = open.remove(kind) ?: return
        for (list in listOf(events, closed)) {
            if (list.size >= MAXIMUM_EVENTS) list.removeAt(0)
            list += event
        }
    }

    private fun closeOpenLocked() {
        open.keys.toList().forEach(::closeLocked)
    }

    private fun closeBackendLocked() {
        runCatching { backend?.close() }
        backend = null
    }

    private fun msAt(frame: Long): Long =
        anchorMs - ((frames - frame) * 1000.0 / rate).roundToLong()

    private fun amplified(samples: FloatArray, length: Int, gainDb: Double): FloatArray {
        if (!gainDb.isFinite() || gainDb <= 0.0) return samples
        val factor = 10.0.pow(gainDb / 20.0).toFloat()
        if (gained.size < length) gained = FloatArray(length)
        for (i in 0 until length) gained[i] = (samples[i] * factor).coerceIn(-1f, 1f)
        return gained
    }

    /** Runs [action] under the lock, then calls the listeners it queued outside it. */
    private inline fun notifying(action: (MutableList<() -> Unit>) -> Unit) {
        val calls = ArrayList<() -> Unit>(0)
        runCatching { synchronized(lock) { action(calls) } }
        calls.forEach { runCatching(it) }
    }

    companion object {
        private const val SNORE = "snore"
        private const val TALK = "talk"
        private const val MEDIA = "media"
        private const val NOT_STARTED = "not_started"
        private const val UNAVAILABLE = "backend_unavailable"

        /**
         * YAMNet labels read, with the kind each is heard as: snoring for the snore rule, speech,
         * cough, gasp and wheeze as events, music and television as awake (media) sounds.
         */
        private val KINDS: Map<String, String> = linkedMapOf(
            "snoring" to SNORE,
            "speech" to TALK,
            "cough" to "cough",
            "gasp" to "breath_irregular",
            "wheeze" to "breath_irregular",
            "music" to MEDIA,
            "television" to MEDIA,
        )

        val TRACKED: List<String> = KINDS.keys.toList()

        /** Kinds kept as events; snore events come from the analyzer and are not repeated. */
        private val EVENT_KINDS = listOf(TALK, "cough", "breath_irregular")

        /**
         * A label is heard when its window mean reaches this; YAMNet's per-class scores for a
         * sound across the bedroom seldom pass 0.5, while background stays under 0.2.
         */
        private const val HEARD_SCORE = 0.3

        /** Windows of a kind closer than this (clock jitter between chunks) join one event. */
        private const val JOIN_MS = 1_000L

        /**
         * A quiet room is raised until its noise floor sits here, nearer the everyday recordings
         * YAMNet learned from.
         */
        private const val NOISE_FLOOR_DBFS = -50.0

        /** The gain stops here, so microphone hiss is never raised into sound. */
        private const val MAXIMUM_GAIN_DB = 24.0

        /** Oldest events are dropped past this many, as the analyzer's noise events are. */
        private const val MAXIMUM_EVENTS = 4_000

        private const val DEFAULT_RATE = 16_000.0

        /** Gain in dB for a noise floor [level] in dBFS; none when the floor is unknown. */
        fun gainDb(level: Double?): Double =
            level?.takeIf { it.isFinite() }
                ?.let { (NOISE_FLOOR_DBFS - it).coerceIn(0.0, MAXIMUM_GAIN_DB) } ?: 0.0

        private fun validRate(rate: Double): Double =
            rate.takeIf { it.isFinite() && it > 0.0 } ?: DEFAULT_RATE
    }
}
