/*
 * Turns a raw audio stream and acceleration readings into a sleep-onset estimate, snore and noise
 * events, awakenings and an epoch timeline. ingest resamples audio to 16 kHz and handles each full
 * second: hop loudness goes into an envelope ring, the second's dBFS into a baseline ring, and
 * from these come snore candidates and loud-second noise events. ingest and snapshot close
 * 30-second wall-clock epochs as QUIET, ACTIVE or UNKNOWN, and 20 quiet epochs in a row confirm a
 * strict onset. snapshot passes the stored epochs, awake-sound spans and snore spans to the pure
 * Onset rules, which pick the earliest onset and build the timeline, and it also counts
 * awakenings. All state is guarded by lock except captureEvents, which uses eventLock; reset and
 * snapshot take eventLock inside lock.
 */
package app.torsarix.sleepengine

import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Shadow sleep analyzer: resamples audio to 16 kHz, tracks a loudness
 * baseline, snore and noise events, and 30-second epochs used for the sleep
 * onset and awakenings.
 */
open class SleepAnalyzerV2(
    @Volatile private var clock: () -> Long = { System.currentTimeMillis() },
) {
    // Built only by snapshot. asleepAtMs is the earliest onset from Onset.evaluate, and
    // strictAsleepAtMs is the live quiet-run onset alone; the snore totals, spans and events
    // include a snore event that is still open.
    data class Snapshot(
        val version: String,
        val asleepAtMs: Long?,
        val lastActiveAtMs: Long?,
        val awakenings: Int,
        val awakeningsMs: Int,
        val totalEpochs: Int,
        val quietEpochs: Int,
        val activeEpochs: Int,
        val unknownEpochs: Int,
        val coverageRatio: Double?,
        val baselineDbfs: Double?,
        val snoreMs: Int,
        val snoreEvents: Int,
        val snoreMeanSnrDb: Double?,
        val loudSeconds: Int,
        val movementCount: Int,
        val events: List<Event>,
        val gaps: List<SleepAnalyzer.Gap>,
        val snoreSpans: List<Span> = emptyList(),
        val captureEvents: List<CaptureEvent> = emptyList(),
        val noiseEvents: List<Event> = emptyList(),
        val strictAsleepAtMs: Long? = null,
        // "quiet_run", "tolerant", "media_end", or "snore" per asleepAtMs.
        val onsetRule: String? = null,
        val timeline: String = ""
    )

    // In this class kind is "movement", "snore" or "noise"; movement events carry 0.0 for peakDbfs
    // and snrDb.
    data class Event(
        val kind: String,
        val startedAtMs: Long,
        val durationMs: Int,
        val confidence: Double,
        val peakDbfs: Double,
        val snrDb: Double,
    )

    // One closed epoch; loud means at least ACTIVE_LOUD_SECONDS loud seconds. broken is set when
    // an ingestion gap was seen during the epoch or when the epoch began right after
    // discardAudioWindow.
    data class Epoch(
        val startMs: Long,
        val endMs: Long,
        val state: EpochState,
        val motion: Boolean = false,
        val loud: Boolean = false,
        val broken: Boolean = false,
    )

    // Treated as half-open [startMs, endMs) by the overlap tests in classify, overlaps and
    // timeline.
    data class Span(val startMs: Long, val endMs: Long)

    // Set in closeEpochIfNeededLocked: UNKNOWN below half audio coverage, ACTIVE on motion or
    // enough loud seconds, QUIET otherwise.
    enum class EpochState {
        QUIET,
        ACTIVE,
        UNKNOWN,
    }

    /** A capture diagnostic: when it happened and why. */
    data class CaptureEvent(val atMs: Long, val reason: String)

    /**
     * Onset rules over classified epochs. Pure: it touches no analyzer state.
     */
    object Onset {
        /** Per-epoch class for the onset rules, with its timeline letter. */
        enum class Kind(val letter: Char) {
            QUIET('q'),
            MOTION('m'),
            LOUD('l'),
            /**
             * Assigned by classify to epochs that overlap an awake-sound span.
             */
            MEDIA('s'),
            UNKNOWN('u'),
        }

        /**
         * Earliest onset among the strict quiet run and the tolerant, media
         * and snore rules, with the rule that gave it and the timeline.
         */
        fun evaluate(
            epochs: List<Epoch>,
            awake: List<Span>,
            snores: List<Span>,
            l2Snoring: List<Span>?,
            strictMs: Long?,
        ): Result {
            // The classes are also returned in Result, so awakeningsLocked reads the same
            // classification as the onset rules.
            val kinds = classify(epochs, awake)
            // The strict onset found by the live quiet-run counter is the first candidate, and the
            // other rules can only move the onset earlier.
            var onsetMs = strictMs
            var onsetRule: String? = if (strictMs != null) "quiet_run" else null

            // Replaces the onset only when a rule gives a strictly earlier time, so on a tie the
            // rule considered first keeps it; for example strict 1000 and tolerant 1000 stays
            // "quiet_run".
            fun consider(ms: Long?, rule: String) {
                if (ms != null && (onsetMs == null || onsetMs!! > ms)) {
                    onsetMs = ms
                    onsetRule = rule
                }
            }

            consider(tolerant(epochs, kinds), "tolerant")
            consider(mediaEnded(epochs, kinds, awake), "media_end")
            consider(snoring(snores, l2Snoring), "snore")

            return Result(onsetMs, onsetRule, timeline(epochs, kinds, snores), kinds)
        }

        /** q/m/l/s/u classification of each epoch. */
        fun classify(epochs: List<Epoch>, awake: List<Span>): List<Kind> {
            // awake must be sorted and non-overlapping, which add maintains, and epochs must be in
            // start order, because the cursor index only moves forward.
            val kinds = ArrayList<Kind>(epochs.size)
            var index = 0
            for (epoch in epochs) {
                // Skips awake spans that end at or before this epoch's start; they cannot overlap
                // this epoch or any later one.
                while (index < awake.size && awake[index].endMs <= epoch.startMs) index++
                val awakeSound = index < awake.size && awake[index].startMs < epoch.endMs
                // Precedence matters: an UNKNOWN epoch is never MOTION, and an ACTIVE epoch with
                // motion that overlaps awake sound is MOTION, not MEDIA.
                kinds += when {
                    epoch.state == EpochState.UNKNOWN -> Kind.UNKNOWN
                    epoch.motion -> Kind.MOTION
                    awakeSound -> Kind.MEDIA
                    epoch.loud || epoch.state == EpochState.ACTIVE -> Kind.LOUD
                    else -> Kind.QUIET
                }
            }
            return kinds
        }

        /**
         * Start of the first window that tolerates up to three motion or loud
         * epochs.
         */
        fun tolerant(epochs: List<Epoch>, kinds: List<Kind>): Long? {
            // Tries every start index in order and returns the first that passes; window rejects
            // starts with fewer than ONSET_QUIET_EPOCHS epochs left.
            for (start in kinds.indices) {
                if (window(epochs, kinds, start, TOLERANT_NON_QUIET_EPOCHS)) return epochs[start].startMs
            }
            return null
        }

        /**
         * True when the ONSET_QUIET_EPOCHS epochs from start begin quiet, have
         * no break after the first epoch and no unknown or media epoch, and
         * hold at most tolerated motion or loud epochs, each right after a
         * quiet one and at offset ≥ TOLERANT_LEAD_EPOCHS.
         */
        fun window(epochs: List<Epoch>, kinds: List<Kind>, start: Int, tolerated: Int): Boolean {
            // A window must hold the full ONSET_QUIET_EPOCHS epochs; a shorter tail never
            // qualifies.
            if (start < 0 || start + ONSET_QUIET_EPOCHS > kinds.size) return false
            if (kinds[start] != Kind.QUIET) return false

            var spent = 0
            var quietRun = true
            for (offset in 0 until ONSET_QUIET_EPOCHS) {
                // The first epoch may be broken, so a run can begin right after a gap, but a break
                // later in the window rejects it.
                if (offset > 0 && epochs[start + offset].broken) return false
                when (kinds[start + offset]) {
                    // The local quietRun flag records whether the previous epoch was quiet, so two
                    // non-quiet epochs in a row fail.
                    Kind.QUIET -> quietRun = true
                    Kind.MOTION, Kind.LOUD -> {
                        spent++
                        if (spent > tolerated || !quietRun || offset < TOLERANT_LEAD_EPOCHS) {
                            return false
                        }
                        quietRun = false
                    }
                    // Unknown or media epochs anywhere in the window reject it, whatever the
                    // tolerance.
                    Kind.UNKNOWN, Kind.MEDIA -> return false
                }
            }
            return true
        }

        /**
         * Onset after a long media period: when a strict quiet window starts
         * within MEDIA_FOLLOW_EPOCHS epochs after the period, the onset is the
         * end of the last motion or loud epoch found going back from the
         * period's end, at most MEDIA_RETRO_MAXIMUM_SECONDS before it.
         */
        fun mediaEnded(epochs: List<Epoch>, kinds: List<Kind>, awake: List<Span>): Long? {
            var result: Long? = null
            for (period in mediaPeriods(awake)) {
                // heardMs is the summed length of the joined spans, not the period's extent, so
                // silent stretches between spans do not count toward the 300 s.
                if (period.heardMs < (MEDIA_MINIMUM_SECONDS * 1000).toLong()) continue
                // next is the index of the first epoch starting at or after the period's end; this
                // relies on epochs being in start order.
                val next = epochs.takeWhile { it.startMs < period.endMs }.count()
                // With no epoch after the period there is nothing to anchor on.
                if (next >= epochs.size) continue

                var anchor = -1
                // Looks at offsets next to next + MEDIA_FOLLOW_EPOCHS for a strict window with no
                // tolerance. Loud epochs are stepped over, but motion, unknown, media or a break
                // stops the search.
                for (offset in next until kinds.size) {
                    if (offset - next > MEDIA_FOLLOW_EPOCHS) break
                    if (offset > next && epochs[offset].broken) break
                    val kind = kinds[offset]
                    if (kind == Kind.MOTION || kind == Kind.UNKNOWN || kind == Kind.MEDIA) break
                    if (window(epochs, kinds, offset, tolerated = 0)) {
                        anchor = offset
                        break
                    }
                }
                if (anchor < 0) continue

                // The backward search stops at the later of 45 minutes before the period's end and
                // the period's start.
                val floor = maxOf(
                    period.endMs - (MEDIA_RETRO_MAXIMUM_SECONDS * 1000).toLong(), period.startMs,
                )
                // Walks back from the last epoch that starts before the period ends; the first
                // motion or loud epoch found gives the wake time as its end.
                var back = next - 1
                var woke: Long? = null
                // Unknown or broken epochs stop the search without a result.
                while (back >= 0 && epochs[back].endMs > floor) {
                    val kind = kinds[back]
                    if (kind == Kind.UNKNOWN) break
                    if (kind == Kind.MOTION || kind == Kind.LOUD) {
                        woke = epochs[back].endMs
                        break
                    }
                    if (epochs[back].broken) break
                    back--
                }
                // The wake time counts only if it precedes the anchor's start; across periods the
                // earliest such time is kept.
                woke?.let { if (it < epochs[anchor].startMs) result = minOf(result ?: it, it) }
            }
            return result
        }

        /**
         * Snoring onset: three episodes or a minute of snoring within five
         * minutes and, when L2 spans are given, overlapping one of them.
         */
        fun snoring(snores: List<Span>, l2Snoring: List<Span>?): Long? {
            // Relies on snores being in start order, as snapshot builds them; each span is tried
            // as the first of a five-minute evidence window.
            for (start in snores.indices) {
                val first = snores[start]
                val horizon = first.startMs + (SNORE_ONSET_WINDOW_SECONDS * 1000).toLong()
                var episodes = 0
                var heard = 0L
                var end = first.startMs
                var index = start
                // Counts the first episode and every later one that starts at or before the
                // horizon.
                while (index < snores.size && snores[index].startMs <= horizon) {
                    // Use the portion within the evidence window, not the
                    // whole episode.
                    val stop = minOf(snores[index].endMs, horizon)
                    episodes++
                    heard += max(0L, stop - snores[index].startMs)
                    // end is the furthest clipped stop, so the L2 check covers only the evidence
                    // window.
                    end = max(end, stop)
                    index++
                }
                // Either test suffices; for example two 40 s episodes give episodes 2 but heard 80
                // s, which passes on duration.
                if (episodes < SNORE_ONSET_EPISODES &&
                    heard < (SNORE_ONSET_MINIMUM_SECONDS * 1000).toLong()
                ) continue
                // Without the L2 requirement any qualifying start wins. Otherwise the evidence
                // window must overlap an L2 span, or the next start is tried.
                if (l2Snoring == null || overlaps(l2Snoring, first.startMs, end)) {
                    return first.startMs
                }
            }
            return null
        }

        /**
         * Whether any span of the sorted list intersects [startMs, endMs).
         */
        fun overlaps(spans: List<Span>, startMs: Long, endMs: Long): Boolean {
            // Binary search for the first span ending after startMs.
            var low = 0
            // Lower-bound search, correct only for sorted, non-overlapping spans, whose ends are
            // then sorted too.
            var high = spans.size
            while (low < high) {
                val mid = (low + high) / 2
                if (spans[mid].endMs <= startMs) low = mid + 1 else high = mid
            }
            // For example, with spans [0,10) and [20,30) and the query [12,18), low becomes 1, and
            // 20 < 18 is false, so the result is false.
            return low < spans.size && spans[low].startMs < endMs
        }

        /**
         * The epoch timeline: epoch classes run-length encoded (q m l s u, z
         * for quiet epochs overlapping a snore), with | before a broken epoch,
         * ending in '+' once MAXIMUM_TIMELINE_CHARACTERS would be exceeded.
         */
        fun timeline(epochs: List<Epoch>, kinds: List<Kind>, snores: List<Span>): String {
            val builder = StringBuilder()
            var runChar: Char? = null
            var runLength = 0
            var truncated = false

            fun emit(text: String) {
                if (truncated) return
                // The extra character reserves room for '+', so the result never exceeds
                // MAXIMUM_TIMELINE_CHARACTERS; after truncation, later emits do nothing.
                if (builder.length + text.length + 1 > MAXIMUM_TIMELINE_CHARACTERS) {
                    builder.append('+')
                    truncated = true
                    return
                }
                builder.append(text)
            }

            fun flush() {
                val char = runChar
                if (char != null && runLength > 0) {
                    // Writes the letter and the run count; for example 20 quiet epochs then 2 loud
                    // epochs give "q20l2".
                    emit("$char$runLength")
                }
                runChar = null
                runLength = 0
            }

            var snoreIndex = 0
            for ((index, epoch) in epochs.withIndex()) {
                // Same forward cursor as classify; an epoch counts as snoring when the first
                // unpassed snore span starts before the epoch ends.
                while (snoreIndex < snores.size && snores[snoreIndex].endMs <= epoch.startMs) {
                    snoreIndex++
                }
                val snoring = snoreIndex < snores.size && snores[snoreIndex].startMs < epoch.endMs
                // Only quiet epochs become z; snoring during motion or loud epochs keeps their own
                // letter.
                val char = if (kinds[index].letter == 'q' && snoring) 'z' else kinds[index].letter
                // The bar ends the current run, so "q5|q3" shows a break inside a quiet stretch; a
                // broken first epoch gets no bar.
                if (epoch.broken && index > 0) {
                    flush()
                    emit("|")
                }
                // After a bar, flush has cleared runChar, so a new run starts even when the letter
                // is unchanged.
                if (runChar == null || char != runChar) {
                    flush()
                    runChar = char
                }
                runLength += 1
            }
            flush()
            return builder.toString()
        }

        /** Onset, the rule that gave it, the timeline and the epoch classes. */
        data class Result(
            val asleepMs: Long?,
            val rule: String?,
            val timeline: String,
            val kinds: List<Kind>,
        )

        /**
         * heardMs is at most endMs − startMs, because it sums span lengths without the silence
         * between joined spans.
         */
        private data class Period(val startMs: Long, val endMs: Long, val heardMs: Long)

        private fun mediaPeriods(awake: List<Span>): List<Period> {
            val result = mutableListOf<Period>()
            for (span in awake) {
                val heard = span.endMs - span.startMs
                val last = result.lastOrNull()
                // Joins a span to the previous period when the silence between them is at most
                // MEDIA_JOIN_SECONDS; for example [0 s,200 s) and [300 s,400 s) become one period
                // 0–400 s with 300 s heard.
                if (last == null || span.startMs - last.endMs > (MEDIA_JOIN_SECONDS * 1000).toLong()) {
                    result += Period(span.startMs, span.endMs, heard)
                } else {
                    result[result.lastIndex] = Period(
                        last.startMs, max(last.endMs, span.endMs), last.heardMs + heard,
                    )
                }
            }
            return result
        }
    }

    // lock guards the analyzer state; eventLock guards captureEvents.
    private val lock = Any()
    private val eventLock = Any()

    // Scratch buffer for the transform, overwritten for each loud second; it is used only under
    // lock.
    private val frame = FloatArray(FFT_SIZE)
    private val fft = RealSpectrum(FFT_SIZE)

    // carry holds source samples not yet consumed, and phase is the fractional read position into
    // carry for the interpolating path.
    private var sourceRate = TARGET_RATE
    private var carry = FloatArray(0)
    private var phase = 0.0
    // Collects resampled samples until SECOND_SAMPLES are ready for processSecondLocked.
    private val second = FloatArray(SECOND_SAMPLES)
    private var secondCount = 0
    // Ring of the last ENVELOPE_CAP hop RMS values, 12 s at ten hops per second; envelopeWrite is
    // the next slot.
    private val envelope = FloatArray(ENVELOPE_CAP)
    private var envelopeWrite = 0
    private var envelopeFilled = 0
    // Ring of the last 60 per-second dBFS values; baseline stays null until 10 of them exist.
    private val baselineRing = DoubleArray(BASELINE_SECONDS)
    private var baselineWrite = 0
    private var baselineFilled = 0
    private var baseline: Double? = null

    // Read from the clock at construction, so a session works without reset; reset reads these
    // again.
    private var startedAtMs = now()
    private var lastIngestAt = now()
    private val gaps = mutableListOf<SleepAnalyzer.Gap>()
    private var totalAudioSeconds = 0.0

    private var epochStartedAt = now()
    private var epochAudioSeconds = 0.0
    private var epochLoudSeconds = 0
    private var epochHadMotion = false
    private var epochLastCue: Long? = null
    private var epochBroken = false
    private val epochs = mutableListOf<Epoch>()

    // quietRun counts consecutive QUIET epochs. quietRunFloor is the earliest epoch start that
    // noteAwakeSound may recount from, and it starts with no floor.
    private var quietRun = 0
    private var quietRunStart: Long? = null
    private var quietRunFloor = Long.MIN_VALUE
    private var asleepAtMs: Long? = null
    // When the strict onset was confirmed; noteAwakeSound compares it with a sound's start to
    // decide whether to withdraw the onset.
    private var onsetConfirmedAt: Long? = null
    private var awakeSoundEnd: Long? = null
    private var lastActiveAtMs: Long? = null
    // Once set, snoring onset needs an overlapping L2 span; reset leaves this flag set.
    private var l2SnoringRequired = false
    private val awakeSpans = ArrayList<Span>()
    private val l2SnoringSpans = ArrayList<Span>()
    private val captureEvents = mutableListOf<CaptureEvent>()

    // candidateStreak counts consecutive candidate seconds, snoreOpenedAt is the start of the open
    // snore event, and lastCandidateAt is the last candidate second.
    private var candidateStreak = 0
    private var lastSpectralSnoreAt: Long? = null
    private var snoreOpenedAt: Long? = null
    private var lastCandidateAt: Long? = null
    private var openPeakDbfs = -96.0
    private var openSnrSum = 0.0
    private var openSnrCount = 0
    private val snoreSpans = mutableListOf<Span>()
    private var snoreMs = 0
    private var snoreEvents = 0
    private var snoreSnrSum = 0.0
    private var snoreSnrCount = 0

    // State of the open noise event, built from consecutive loud seconds until closeNoiseLocked
    // stores it.
    private var noiseOpenedAt: Long? = null
    private var noiseLastLoudAt: Long? = null
    private var noisePeakDbfs = -96.0
    private var noiseSnrSum = 0.0
    private var noiseSnrCount = 0
    private val noiseEvents = mutableListOf<Event>()

    private var loudSeconds = 0
    private var movementCount = 0
    private var lastAccel: Double? = null
    // Half of Long.MIN_VALUE lets the first movement pass the 2.4 s spacing, and nowMs minus it
    // does not overflow.
    private var lastMovementEmit: Long = Long.MIN_VALUE / 2

    private val events = mutableListOf<Event>()

    fun setClock(clock: () -> Long) {
        // Taking lock means the clock changes only between locked steps, never inside one.
        synchronized(lock) { this.clock = clock }
    }

    fun reset(sampleRate: Double) {
        synchronized(lock) {
            // Rates are clamped to 8–192 kHz, and a non-finite rate becomes 16 kHz.
            sourceRate = sampleRate.clampRate()
            carry = FloatArray(0)
            phase = 0.0
            secondCount = 0
            envelopeWrite = 0
            envelopeFilled = 0
            baselineWrite = 0
            baselineFilled = 0
            baseline = null
            startedAtMs = now()
            lastIngestAt = startedAtMs
            gaps.clear()
            totalAudioSeconds = 0.0
            epochs.clear()
            epochStartedAt = startedAtMs
            epochAudioSeconds = 0.0
            epochLoudSeconds = 0
            epochHadMotion = false
            epochLastCue = null
            epochBroken = false
            quietRun = 0
            quietRunStart = null
            // The floor becomes the session start, so noteAwakeSound never recounts epochs from
            // before the reset.
            quietRunFloor = epochStartedAt
            asleepAtMs = null
            onsetConfirmedAt = null
            awakeSoundEnd = null
            lastActiveAtMs = null
            awakeSpans.clear()
            l2SnoringSpans.clear()
            // eventLock is taken inside lock here and in snapshot; noteCaptureEvent takes only
            // eventLock, so there is one lock order.
            synchronized(eventLock) { captureEvents.clear() }
            candidateStreak = 0
            snoreOpenedAt = null
            lastCandidateAt = null
            lastSpectralSnoreAt = null
            openPeakDbfs = -96.0
            openSnrSum = 0.0
            openSnrCount = 0
            snoreMs = 0
            snoreEvents = 0
            snoreSnrSum = 0.0
            snoreSnrCount = 0
            snoreSpans.clear()
            noiseOpenedAt = null
            noiseLastLoudAt = null
            noisePeakDbfs = -96.0
            noiseSnrSum = 0.0
            noiseSnrCount = 0
            noiseEvents.clear()
            loudSeconds = 0
            movementCount = 0
            lastAccel = null
            lastMovementEmit = Long.MIN_VALUE / 2
            events.clear()
            closedSnores.clear()
        }
    }

    /**
     * Drops the buffered audio window and continues at the new sample rate,
     * keeping the session's epochs, events and onset.
     */
    fun resumeCapture(sampleRate: Double) {
        synchronized(lock) {
            // Discard first so open snore and noise events close under the old timing; then the
            // new rate applies to fresh samples.
            discardAudioWindow()
            sourceRate = sampleRate.clampRate()
            // The next acceleration reading starts a new comparison instead of being measured
            // against a reading from before the pause.
            lastAccel = null
        }
    }

    fun discardAudioWindow() {
        synchronized(lock) {
            carry = FloatArray(0)
            phase = 0.0
            secondCount = 0
            envelopeWrite = 0
            envelopeFilled = 0
            candidateStreak = 0
            lastSpectralSnoreAt = null
            // Open snore and noise events are stored before the buffers go, so partial events
            // survive the discard.
            closeSnoreLocked()
            closeNoiseLocked()
            quietRun = 0
            quietRunStart = null
            // The partial epoch is dropped without being stored; a new one starts now, marked
            // broken, and the floor keeps noteAwakeSound from recounting across the discard. The
            // baseline ring is kept.
            epochStartedAt = now()
            quietRunFloor = epochStartedAt
            epochAudioSeconds = 0.0
            epochLoudSeconds = 0
            epochHadMotion = false
            epochLastCue = null
            epochBroken = true
        }
    }

    /** Feeds raw samples at the source rate. */
    open fun ingest(samples: FloatArray, count: Int) {
        // A non-positive count does nothing, and count is clamped to the array size.
        if (count <= 0) return
        synchronized(lock) {
            // Runs the gap check before resampling, so a gap marks the current epoch broken before
            // closeEpochIfNeededLocked can store it.
            noteIngestLocked()
            resampleLocked(samples, min(count, samples.size))
            closeEpochIfNeededLocked()
        }
    }

    fun ingestAcceleration(magnitude: Double) {
        // NaN and infinite readings are ignored without touching lastAccel.
        if (!magnitude.isFinite()) return
        synchronized(lock) {
            val nowMs = now()
            // Motion in the first 12 seconds after start is not counted.
            if (secondsBetween(startedAtMs, nowMs) < 12.0) {
                lastAccel = magnitude
                return
            }
            lastAccel?.let { previous ->
                val change = abs(magnitude - previous)
                // A change above 0.08 between readings marks the epoch as having motion, which
                // makes it ACTIVE, and sets its last cue time.
                if (change > 0.08) {
                    epochHadMotion = true
                    epochLastCue = nowMs
                }
                // A change above 0.18 also records a movement event, at most one per 2.4 s;
                // confidence is min(0.95, 0.45 + change), so a change of 0.3 gives 0.75.
                if (change > 0.18 &&
                    secondsBetween(lastMovementEmit, nowMs) >= 2.4
                ) {
                    lastMovementEmit = nowMs
                    movementCount += 1
                    appendEventLocked(
                        Event(
                            kind = "movement",
                            startedAtMs = nowMs,
                            durationMs = 400,
                            confidence = min(0.95, 0.45 + change),
                            peakDbfs = 0.0,
                            snrDb = 0.0,
                        ),
                    )
                }
            }
            lastAccel = magnitude
        }
    }

    fun snapshot(): Snapshot = synchronized(lock) {
        // An epoch that is due is closed first, so the snapshot includes it; this changes analyzer
        // state.
        closeEpochIfNeededLocked()
        val nowMs = now()
        // Works on copies, so adding open events below does not close or store them.
        val published = events.toMutableList()
        var snoreMsValue = snoreMs
        var snoreEventsValue = snoreEvents
        var snrSum = snoreSnrSum
        var snrCount = snoreSnrCount
        val spans = snoreSpans.toMutableList()
        val noise = noiseEvents.toMutableList()
        openNoiseLocked()?.let(noise::add)
        // A still-open snore event counts in the published events, spans and totals as if it were
        // closed, but it stays open.
        openSnoreLocked()?.let { open ->
            published += open
            spans += span(open)
            snoreMsValue += open.durationMs
            snoreEventsValue += 1
            snrSum += openSnrSum
            snrCount += openSnrCount
        }
        val onsets = Onset.evaluate(
            epochs, awakeSpans, spans,
            l2SnoringSpans.takeIf { l2SnoringRequired }, asleepAtMs,
        )
        // Uses the evaluated onset, which may be earlier than the strict one, together with the
        // same epoch classes.
        val awakeningSummary = awakeningsLocked(onsets.asleepMs, onsets.kinds)
        val elapsedSeconds = secondsBetween(startedAtMs, nowMs)

        var quiet = 0
        var active = 0
        var unknown = 0
        epochs.forEach {
            when (it.state) {
                EpochState.QUIET -> quiet += 1
                EpochState.ACTIVE -> active += 1
                EpochState.UNKNOWN -> unknown += 1
            }
        }
        Snapshot(
            version = VERSION,
            asleepAtMs = onsets.asleepMs,
            lastActiveAtMs = lastActiveAtMs,
            awakenings = awakeningSummary.first,
            awakeningsMs = awakeningSummary.second,
            totalEpochs = epochs.size,
            quietEpochs = quiet,
            activeEpochs = active,
            unknownEpochs = unknown,
            coverageRatio = if (elapsedSeconds > 0.0) min(1.0, totalAudioSeconds / elapsedSeconds) else null,
            baselineDbfs = baseline,
            snoreMs = snoreMsValue,
            snoreEvents = snoreEventsValue,
            snoreMeanSnrDb = if (snrCount > 0) snrSum / snrCount.toDouble() else null,
            loudSeconds = loudSeconds,
            movementCount = movementCount,
            events = published,
            gaps = gapsLocked(),
            snoreSpans = spans,
            captureEvents = synchronized(eventLock) { captureEvents.toList() },
            noiseEvents = noise,
            strictAsleepAtMs = asleepAtMs,
            onsetRule = onsets.rule,
            timeline = onsets.timeline,
        )
    }

    // Filled by closeSnoreLocked with at most 250 events until takeClosedSnores drains it; reset
    // also clears it.
    private val closedSnores = mutableListOf<Event>()

    /** Snore events closed since the last call; the list is then cleared. */
    fun takeClosedSnores(): List<Event> = synchronized(lock) {
        val drained = closedSnores.toList()
        closedSnores.clear()
        drained
    }

    /** Clock time and baseline, read under one lock. */
    fun classifierContext(): Pair<Long, Double?> = synchronized(lock) { now() to baseline }

    fun noteAwakeSound(startMs: Long, endMs: Long) {
        // Empty or inverted spans are ignored.
        if (endMs <= startMs) return
        synchronized(lock) {
            add(Span(startMs, endMs), awakeSpans)
            // Keeps the latest end seen, which closeEpochIfNeededLocked uses to restart the quiet
            // run.
            awakeSoundEnd = max(awakeSoundEnd ?: endMs, endMs)
            // A confirmed onset stays unless the sound started before the
            // confirmation and ends after the onset; then it is withdrawn.
            val confirmed = asleepAtMs
            if (confirmed != null) {
                val confirmedAt = onsetConfirmedAt ?: return
                // For example, with the onset at 0 and confirmation at 600 000, a sound from 300
                // 000 to 700 000 withdraws the onset, while one starting at 650 000 keeps it.
                if (startMs >= confirmedAt || endMs <= confirmed) return
                asleepAtMs = null
                onsetConfirmedAt = null
            }
            // Recount the quiet run from the newest quiet epochs that start
            // at or after both the sound's end and the run floor.
            val floor = max(endMs, quietRunFloor)
            quietRun = 0
            quietRunStart = null
            for (index in epochs.indices.reversed()) {
                val epoch = epochs[index]
                if (epoch.state != EpochState.QUIET || epoch.startMs < floor) break
                quietRun += 1
                quietRunStart = epoch.startMs
            }
            // If 20 or more quiet epochs remain after the recount, the onset is confirmed again at
            // once, at the recounted run's start.
            confirmOnsetLocked(now())
        }
    }

    fun noteSnoringSound(startMs: Long, endMs: Long) {
        if (endMs <= startMs) return
        // These spans are read only when requireL2Snoring has been called.
        synchronized(lock) { add(Span(startMs, endMs), l2SnoringSpans) }
    }

    fun requireL2Snoring() {
        synchronized(lock) { l2SnoringRequired = true }
    }

    fun noteCaptureEvent(reason: String) {
        if (reason.isEmpty()) return
        synchronized(eventLock) {
            val nowMs = now()
            val last = captureEvents.lastOrNull()
            // Reasons are cut to 32 characters. Only the last entry is compared, so a reason
            // repeated within 30 s is dropped unless another reason came between.
            if (last != null && last.reason == reason.take(32) &&
                secondsBetween(last.atMs, nowMs) < CAPTURE_EVENT_REPEAT_SECONDS
            ) return
            // At 200 entries the oldest is dropped.
            if (captureEvents.size >= MAXIMUM_CAPTURE_EVENTS) captureEvents.removeAt(0)
            captureEvents += CaptureEvent(nowMs, reason.take(32))
        }
    }

    private fun span(event: Event) = Span(
        startMs = event.startedAtMs,
        endMs = event.startedAtMs + event.durationMs,
    )

    private fun noteIngestLocked() {
        val nowMs = now()
        // More than GAP_SECONDS without ingest is recorded as a gap from the previous ingest to
        // now.
        if (secondsBetween(lastIngestAt, nowMs) > GAP_SECONDS) {
            // A pause in ingestion is recorded as a gap and breaks the quiet run.
            recordGapLocked(SleepAnalyzer.Gap(lastIngestAt, nowMs))
            quietRun = 0
            quietRunStart = null
            // The floor moves to the current epoch's start, so a later recount never reaches back
            // across the gap.
            quietRunFloor = epochStartedAt
            epochBroken = true
        }
        // max keeps lastIngestAt from moving back if the clock steps backward.
        lastIngestAt = max(lastIngestAt, nowMs)
    }

    /**
     * Merges the gap into the stored list. Over GAP_CAP, the two oldest gaps
     * are joined rather than one being dropped.
     */
    private fun recordGapLocked(gap: SleepAnalyzer.Gap) {
        // Over the cap, the two oldest gaps become one gap from the first start to the second end,
        // which also covers the time between them.
        mergeGap(gap, gaps)
        if (gaps.size > GAP_CAP) {
            gaps[0] = gaps[0].copy(endMs = gaps[1].endMs)
            gaps.removeAt(1)
        }
    }

    private fun gapsLocked(): List<SleepAnalyzer.Gap> {
        val nowMs = now()
        val result = gaps.toMutableList()
        // An ongoing pause appears in the snapshot as a trailing gap without being stored.
        if (secondsBetween(lastIngestAt, nowMs) > GAP_SECONDS) {
            mergeGap(SleepAnalyzer.Gap(lastIngestAt, nowMs), result)
        }
        return result
    }

    private fun resampleLocked(input: FloatArray, size: Int) {
        // The carried samples go first, so sample order is preserved across calls.
        val combined = FloatArray(carry.size + size)
        System.arraycopy(carry, 0, combined, 0, carry.size)
        System.arraycopy(input, 0, combined, carry.size, size)
        val ratio = sourceRate / TARGET_RATE
        val whole = ratio.roundToInt()
        // Integer ratios use box averaging: at 48 kHz the ratio is 3 and each three samples give
        // one, and at 16 kHz each sample passes through. Leftover samples are carried.
        if (abs(ratio - whole) < 0.000_000_001) {
            var sourceIndex = 0
            while (sourceIndex + whole <= combined.size) {
                var sum = 0.0f
                for (j in 0 until whole) sum += combined[sourceIndex + j]
                pushResampledLocked(sum / whole)
                sourceIndex += whole
            }
            carry = combined.copyOfRange(sourceIndex, combined.size)
            phase = 0.0
            return
        }

        // Other ratios use linear interpolation, stepping ratio source samples per output; at 44.1
        // kHz the step is 2.75625.
        var floatPhase = phase
        var leftIndex = floatPhase.toInt()
        // Stops while a right neighbour is still needed, so the last sample stays in carry as the
        // next call's left sample.
        while (leftIndex + 1 < combined.size) {
            val fraction = (floatPhase - leftIndex).toFloat()
            val left = combined[leftIndex]
            val right = combined[leftIndex + 1]
            pushResampledLocked(left + (right - left) * fraction)
            floatPhase += ratio
            leftIndex = floatPhase.toInt()
        }
        // carry starts at the current left index and phase is taken relative to it, so the next
        // call resumes at the same fractional position.
        val keepFrom = leftIndex.coerceAtMost(combined.size)
        carry = combined.copyOfRange(keepFrom, combined.size)
        phase = floatPhase - keepFrom
    }

    private fun pushResampledLocked(value: Float) {
        // Non-finite samples become silence, so they cannot spread NaN into the RMS or baseline.
        second[secondCount] = if (value.isFinite()) value else 0f
        secondCount += 1
        if (secondCount == SECOND_SAMPLES) {
            secondCount = 0
            processSecondLocked()
        }
    }

    private fun processSecondLocked() {
        // nowMs is taken as the end of this second; events are timed backward from it.
        val nowMs = now()
        totalAudioSeconds += 1.0
        epochAudioSeconds += 1.0
        var peakRms = -1f
        var peakStart = 0
        // Ten 1600-sample hops feed the envelope ring, and the loudest hop's offset centres the
        // spectral window.
        for (i in 0 until HOPS_PER_SECOND) {
            val rms = rmsLocked(i * HOP_SAMPLES, HOP_SAMPLES)
            envelope[envelopeWrite] = rms
            envelopeWrite = (envelopeWrite + 1) % ENVELOPE_CAP
            envelopeFilled = min(ENVELOPE_CAP, envelopeFilled + 1)
            if (rms > peakRms) {
                peakRms = rms
                peakStart = i * HOP_SAMPLES
            }
        }
        val secondDbfs = decibels(rmsLocked(0, SECOND_SAMPLES))
        baselineRing[baselineWrite] = secondDbfs
        baselineWrite = (baselineWrite + 1) % BASELINE_SECONDS
        baselineFilled = min(BASELINE_SECONDS, baselineFilled + 1)
        // After 10 seconds the baseline is the 20th percentile of the filled ring; with 60 values
        // the index is (0.2×59).toInt() = 11, the 12th quietest second.
        if (baselineFilled >= BASELINE_WARMUP_SECONDS) {
            val values = baselineRing.copyOf(baselineFilled)
            baseline = percentile(values, 0.20)
        }
        val activeBaseline = baseline
        if (activeBaseline != null) {
            val snr = max(0.0, secondDbfs - activeBaseline)
            // The spectrum is checked only when the second is at least SNORE_SNR_DB above
            // baseline.
            if (secondDbfs - activeBaseline >= SNORE_SNR_DB) {
                // Centres a 1024-sample window on the loudest hop, clamped inside the second;
                // peakStart 0 gives 288, and peakStart 14400 gives 14688, which is clamped to
                // 14976.
                val windowStart = (peakStart + HOP_SAMPLES / 2 - FFT_SIZE / 2)
                    .coerceIn(0, SECOND_SAMPLES - FFT_SIZE)
                System.arraycopy(second, windowStart, frame, 0, FFT_SIZE)
                val magnitudes = fft.magnitudes(frame)
                val low = bandRatio(magnitudes, 60.0, 500.0, TARGET_RATE / 2.0)
                val high = bandRatio(magnitudes, 1_800.0, 7_000.0, TARGET_RATE / 2.0)
                // A large share of the energy at 60–500 Hz with little at 1.8–7 kHz marks the time
                // of the last snore-like spectrum.
                if (low > 0.22f && high < 0.34f) {
                    lastSpectralSnoreAt = nowMs
                }
            }
            val (periodic, cycleDbfs) = envelopePeriodicityLocked()
            val spectralRecent = lastSpectralSnoreAt?.let {
                secondsBetween(it, nowMs) <= 4.0
            } == true
            // A candidate second needs a periodic envelope, a mean envelope level at least
            // SNORE_SNR_DB above baseline and a snore-like spectrum within the last 4 s.
            val candidate = periodic &&
                cycleDbfs - activeBaseline >= SNORE_SNR_DB &&
                spectralRecent
            if (candidate) {
                candidateStreak += 1
                lastCandidateAt = nowMs
                // An event opens on the second consecutive candidate, backdated 2 s to cover both
                // seconds.
                if (snoreOpenedAt == null && candidateStreak >= 2) {
                    snoreOpenedAt = nowMs - 2_000
                    openPeakDbfs = secondDbfs
                    openSnrSum = 0.0
                    openSnrCount = 0
                }
                if (snoreOpenedAt != null) {
                    openPeakDbfs = max(openPeakDbfs, secondDbfs)
                    openSnrSum += cycleDbfs - activeBaseline
                    openSnrCount += 1
                }
            } else {
                // A non-candidate second resets the streak, but the open event closes only after 3
                // s without a candidate, so short dropouts do not split it.
                candidateStreak = 0
                lastCandidateAt?.let { last ->
                    if (snoreOpenedAt != null && secondsBetween(last, nowMs) >= 3.0) {
                        closeSnoreLocked()
                    }
                }
            }
            // At 600 s the event closes; candidateStreak is not reset, so the next candidate
            // second opens a new event at once.
            snoreOpenedAt?.let { opened ->
                if (secondsBetween(opened, nowMs) >= MAXIMUM_SNORE_EVENT_SECONDS) {
                    closeSnoreLocked()
                }
            }
            // Ordinary loudness accumulates only when the second was not
            // already accepted as snoring.
            if (snr >= LOUD_SNR_DB && !candidate) {
                loudSeconds += 1
                epochLoudSeconds += 1
                epochLastCue = nowMs
                noteLoudSecondLocked(nowMs, secondDbfs, snr)
            } else {
                // A quiet second closes the noise event once more than NOISE_JOIN_SECONDS have
                // passed since its last loud second.
                noiseLastLoudAt?.let { last ->
                    if (secondsBetween(last, nowMs) > NOISE_JOIN_SECONDS) closeNoiseLocked()
                }
            }
        }
    }

    /**
     * Adds a loud second to the open noise event, closing it first when the
     * last loud second is more than 4 s back or the event has run longer than
     * MAXIMUM_NOISE_EVENT_SECONDS.
     */
    private fun noteLoudSecondLocked(end: Long, dbfs: Double, snr: Double) {
        val opened = noiseOpenedAt
        val last = noiseLastLoudAt
        if (opened != null && last != null &&
            (secondsBetween(last, end) > 4.0 ||
                secondsBetween(opened, end) > MAXIMUM_NOISE_EVENT_SECONDS)
        ) {
            closeNoiseLocked()
        }
        if (noiseOpenedAt == null) {
            // end is the end of the loud second, so the event is backdated 1 s to start with it.
            noiseOpenedAt = end - 1_000
            noisePeakDbfs = dbfs
            noiseSnrSum = 0.0
            noiseSnrCount = 0
        }
        noiseLastLoudAt = end
        noisePeakDbfs = max(noisePeakDbfs, dbfs)
        noiseSnrSum += snr
        noiseSnrCount += 1
    }

    private fun openNoiseLocked(): Event? {
        val opened = noiseOpenedAt ?: return null
        val last = noiseLastLoudAt ?: return null
        val meanSnr = if (noiseSnrCount > 0) noiseSnrSum / noiseSnrCount else 0.0
        // Duration runs from open to last loud second, at least 1 s; a single loud second gives 1
        // s. Confidence rises from 0.5 at 15 dB mean SNR and is capped at 0.95 from 33 dB.
        return Event(
            kind = "noise",
            startedAtMs = opened,
            durationMs = (max(1.0, secondsBetween(opened, last)) * 1_000).roundToInt(),
            confidence = max(0.5, min(0.95, 0.5 + (meanSnr - 15.0) / 40.0)),
            peakDbfs = noisePeakDbfs,
            snrDb = meanSnr,
        )
    }

    private fun closeNoiseLocked() {
        openNoiseLocked()?.let {
            // At MAXIMUM_NOISE_EVENTS the oldest stored noise event is dropped.
            if (noiseEvents.size >= MAXIMUM_NOISE_EVENTS) noiseEvents.removeAt(0)
            noiseEvents += it
        }
        noiseOpenedAt = null
        noiseLastLoudAt = null
        noiseSnrSum = 0.0
        noiseSnrCount = 0
        noisePeakDbfs = -96.0
    }

    private fun rmsLocked(offset: Int, count: Int): Float {
        var sum = 0f
        val end = offset + count
        for (i in offset until end) sum += second[i] * second[i]
        // A non-finite result becomes 0, which decibels maps to −96 dBFS.
        return sqrt((sum / count).toDouble()).toFloat().let { if (it.isFinite()) it else 0f }
    }

    private fun envelopePeriodicityLocked(): Pair<Boolean, Double> {
        // Needs at least 80 hops, 8 s of envelope; otherwise it reports no periodicity at −96
        // dBFS.
        if (envelopeFilled < 80) return false to -96.0
        // Index of the oldest hop, so values are in time order.
        val start = (envelopeWrite - envelopeFilled + ENVELOPE_CAP) % ENVELOPE_CAP
        val values = FloatArray(envelopeFilled) { envelope[(start + it) % ENVELOPE_CAP] }
        // The average is taken on linear RMS, and its dBFS is returned as the cycle level that is
        // compared with baseline.
        val avg = values.sum() / values.size.toFloat()
        val avgDbfs = decibels(avg)
        if (avg <= 0f) return false to avgDbfs

        val peaks = mutableListOf<Int>()
        // Starting at −18 lets a peak at index 2 qualify. Peaks must exceed 1.35 times the
        // average, be local maxima and be at least 18 hops (1.8 s) apart.
        var lastPeak = -18
        for (i in 2 until values.size - 2) {
            val value = values[i]
            if (value > avg * 1.35f &&
                value >= values[i - 1] &&
                value >= values[i + 1] &&
                i - lastPeak >= 18
            ) {
                peaks += i
                lastPeak = i
            }
        }
        if (peaks.size < 3) return false to avgDbfs
        // Intervals are converted to seconds at 0.1 s per hop and kept only within 2.2–7.5 s.
        val periods = (1 until peaks.size)
            .map { (peaks[it] - peaks[it - 1]) * 0.1 }
            .filter { it in 2.2..7.5 }
        if (periods.size < 2) return false to avgDbfs
        val mean = periods.average()
        val spread = sqrt(periods.sumOf { (it - mean) * (it - mean) } / periods.size)
        // Periodic when the spread over the mean is below 0.38; intervals 3.0 s and 3.2 s give
        // 0.1/3.1 ≈ 0.03, which passes.
        val periodic = spread / max(mean, 0.1) < 0.38
        return periodic to avgDbfs
    }

    private fun openSnoreLocked(): Event? {
        val opened = snoreOpenedAt ?: return null
        val last = lastCandidateAt ?: return null
        // Runs from open to one second past the last candidate; opened 2 s before the second
        // candidate gives 3 s. Confidence is 0.5 + meanSnr/40, so 10 dB gives 0.75.
        val duration = max(1.0, secondsBetween(opened, last + 1_000))
        val meanSnr = if (openSnrCount > 0) openSnrSum / openSnrCount.toDouble() else 0.0
        return Event(
            kind = "snore",
            startedAtMs = opened,
            durationMs = (duration * 1_000).roundToInt(),
            confidence = max(0.0, min(0.95, 0.5 + meanSnr / 40.0)),
            peakDbfs = openPeakDbfs,
            snrDb = meanSnr,
        )
    }

    private fun closeSnoreLocked() {
        // Without a last candidate no event is stored and only the open marker is cleared.
        val ev = openSnoreLocked() ?: run {
            snoreOpenedAt = null
            return
        }
        appendEventLocked(ev)
        // Totals are updated even when the closed list or span list is at its cap.
        if (closedSnores.size < 250) closedSnores += ev
        if (snoreSpans.size < MAXIMUM_SNORE_SPANS) snoreSpans += span(ev)
        snoreMs += ev.durationMs
        snoreEvents += 1
        snoreSnrSum += openSnrSum
        snoreSnrCount += openSnrCount
        snoreOpenedAt = null
        lastCandidateAt = null
        openSnrSum = 0.0
        openSnrCount = 0
        openPeakDbfs = -96.0
    }

    private fun appendEventLocked(event: Event) {
        events += event
        if (events.size > MAXIMUM_EVENTS) {
            // Keeps only the newest MAXIMUM_EVENTS events, movement and snore together.
            events.subList(0, events.size - MAXIMUM_EVENTS).clear()
        }
    }

    private fun closeEpochIfNeededLocked() {
        val nowMs = now()
        val wall = secondsBetween(epochStartedAt, nowMs)
        // Closes at most one epoch per call; if calls come late, that epoch covers the whole
        // elapsed wall time.
        if (wall < EPOCH_SECONDS) return
        // Coverage is audio seconds over wall seconds; 14 audio seconds in 30 s gives about 0.47,
        // which is UNKNOWN.
        val state = if (epochAudioSeconds / wall < EPOCH_COVERAGE_MINIMUM) {
            EpochState.UNKNOWN
        } else if (epochHadMotion || epochLoudSeconds >= ACTIVE_LOUD_SECONDS) {
            EpochState.ACTIVE
        } else {
            EpochState.QUIET
        }
        // An UNKNOWN epoch is stored as a gap and breaks the quiet run, but the floor is not
        // moved.
        if (state == EpochState.UNKNOWN) {
            recordGapLocked(SleepAnalyzer.Gap(epochStartedAt, nowMs))
            quietRun = 0
            quietRunStart = null
        } else if (state == EpochState.QUIET && asleepAtMs == null) {
            val awakeningAt = awakeSoundEnd
            if (awakeningAt != null && awakeningAt > epochStartedAt) {
                // Awake sound ended after this epoch began: the quiet run
                // starts over.
                quietRun = 0
                quietRunStart = null
            } else {
                if (quietRun == 0) quietRunStart = epochStartedAt
                quietRun += 1
                confirmOnsetLocked(nowMs)
            }
        } else if (state == EpochState.ACTIVE) {
            // The last active time is the last motion or loud cue in the epoch, or its start when
            // there was none.
            lastActiveAtMs = epochLastCue ?: epochStartedAt
            quietRun = 0
            quietRunStart = null
        }
        // Past MAXIMUM_EPOCHS, epochs are no longer stored, but their states still update the run
        // and the onset.
        if (epochs.size < MAXIMUM_EPOCHS) {
            epochs += Epoch(
                epochStartedAt,
                nowMs,
                state,
                motion = epochHadMotion,
                loud = epochLoudSeconds >= ACTIVE_LOUD_SECONDS,
                broken = epochBroken,
            )
        }
        epochStartedAt = nowMs
        epochAudioSeconds = 0.0
        epochLoudSeconds = 0
        epochHadMotion = false
        epochLastCue = null
        epochBroken = false
    }

    private fun confirmOnsetLocked(nowMs: Long) {
        if (asleepAtMs == null && quietRun >= ONSET_QUIET_EPOCHS) {
            quietRunStart?.let {
                // The onset is the run's first epoch start; a run starting at 0 is confirmed at
                // 600 000 after 20 epochs of 30 s.
                asleepAtMs = it
                onsetConfirmedAt = nowMs
            }
        }
    }

    /**
     * Count and total length of runs of at least AWAKENING_MINIMUM_EPOCHS
     * active motion or loud epochs after the onset. A run still open at the
     * last epoch is not counted.
     */
    private fun awakeningsLocked(
        asleepMs: Long?,
        kinds: List<Onset.Kind>,
    ): Pair<Int, Int> {
        // Without an onset there are no awakenings.
        asleepMs ?: return 0 to 0
        var count = 0
        var duration = 0L
        var runLength = 0
        var runStart: Long? = null
        var runEnd: Long? = null

        fun close(ending: Boolean) {
            val start = runStart
            val end = runEnd
            if (start != null && end != null &&
                runLength >= AWAKENING_MINIMUM_EPOCHS && !ending
            ) {
                count += 1
                duration += end - start
            }
            runLength = 0
            runStart = null
            runEnd = null
        }

        epochs.forEachIndexed { index, epoch ->
            if (epoch.startMs < asleepMs) return@forEachIndexed
            val kind = kinds.getOrNull(index)
            val active = epoch.state == EpochState.ACTIVE
            val measurable = kind == Onset.Kind.MOTION || kind == Onset.Kind.LOUD
            // A run needs the ACTIVE state and a MOTION or LOUD class, so an ACTIVE epoch
            // overlapping awake sound, classed MEDIA, ends the run.
            if (active && measurable) {
                if (runLength == 0) runStart = epoch.startMs
                runLength += 1
                runEnd = epoch.endMs
                return@forEachIndexed
            }
            close(false)
        }
        // A trailing run is dropped, because close(true) never counts.
        close(true)
        // The total is clamped to Int.MAX_VALUE before narrowing.
        return count to duration.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    private fun bandRatio(
        magnitudes: FloatArray,
        lowHz: Double,
        highHz: Double,
        nyquist: Double,
    ): Float {
        // Each bin spans nyquist divided by the bin count; with 512 bins that is 15.625 Hz, so
        // 60–500 Hz maps to bins 4–32.
        val hz = nyquist / max(magnitudes.size, 1)
        val low = (lowHz / hz).roundToInt().coerceAtLeast(1)
        // Bin 0 is never part of a band but is included in the total, and the high bin is clamped
        // to the last one.
        val high = (highHz / hz).roundToInt().coerceAtMost(magnitudes.size - 1)
        if (high <= low) return 0f
        val total = magnitudes.sum()
        var band = 0f
        for (i in low..high) band += magnitudes[i]
        // An empty or non-finite spectrum gives 0, which fails the low-band test in
        // processSecondLocked.
        return if (total <= 0f || !total.isFinite() || !band.isFinite()) 0f
        else band / total
    }

    private fun now() = clock()

    // The difference is in milliseconds, so the result may be fractional or negative.
    private fun secondsBetween(startMs: Long, endMs: Long) = (endMs - startMs) / 1_000.0

    companion object {
        const val EPOCH_SECONDS = 30.0
        const val ACTIVE_LOUD_SECONDS = 3
        const val EPOCH_COVERAGE_MINIMUM = 0.5
        const val BASELINE_WARMUP_SECONDS = 10
        const val BASELINE_SECONDS = 60
        const val VERSION = "2.4.0-shadow.1"

        const val TARGET_RATE = 16_000.0
        private const val FFT_SIZE = 1_024
        private const val SECOND_SAMPLES = 16_000
        private const val HOP_SAMPLES = 1_600
        private const val HOPS_PER_SECOND = 10
        private const val ENVELOPE_CAP = 120
        const val SNORE_SNR_DB = 6.0
        const val LOUD_SNR_DB = 15.0
        const val NOISE_JOIN_SECONDS = 3.0
        const val GAP_SECONDS = 5.0
        const val MAXIMUM_EPOCHS = 4_000
        const val MAXIMUM_EVENTS = 250
        private const val GAP_CAP = 200
        const val MAXIMUM_SNORE_SPANS = 4_000
        const val AWAKENING_MINIMUM_EPOCHS = 2
        const val ONSET_QUIET_EPOCHS = 20
        const val TOLERANT_LEAD_EPOCHS = 4
        const val TOLERANT_NON_QUIET_EPOCHS = 3
        const val MEDIA_FOLLOW_EPOCHS = 4
        const val MEDIA_MINIMUM_SECONDS = 300.0
        const val MEDIA_JOIN_SECONDS = 120.0
        const val MEDIA_RETRO_MAXIMUM_SECONDS = 45 * 60.0
        const val MAXIMUM_NOISE_EVENTS = 4_000
        const val MAXIMUM_NOISE_EVENT_SECONDS = 60.0
        const val MAXIMUM_SNORE_EVENT_SECONDS = 600.0
        const val SNORE_ONSET_EPISODES = 3
        const val SNORE_ONSET_WINDOW_SECONDS = 300.0
        const val SNORE_ONSET_MINIMUM_SECONDS = 60.0
        const val MAXIMUM_TIMELINE_CHARACTERS = 3_000
        /**
         * The same capture reason repeating within this many seconds is
         * recorded once.
         */
        const val CAPTURE_EVENT_REPEAT_SECONDS = 30.0
        const val MAXIMUM_CAPTURE_EVENTS = 200
        const val MAXIMUM_SOUND_SPANS = 4_000

        /**
         * Clamps finite rates to 8–192 kHz; NaN or infinite rates fall back to 16 kHz.
         */
        private fun Double.clampRate(): Double =
            if (isFinite()) max(8_000.0, min(192_000.0, this)) else TARGET_RATE

        /**
         * Silence and invalid values map to −96 dBFS, and the result is kept within −96 to 0.
         */
        private fun decibels(rms: Float): Double =
            if (!rms.isFinite() || rms <= 0f) -96.0
            else max(-96.0, min(0.0, 20.0 * log10(rms.toDouble())))

        private fun percentile(values: DoubleArray, q: Double): Double {
            if (values.isEmpty()) return -96.0
            val sorted = values.sortedArray()
            // Takes the lower nearest rank without interpolation; an empty array gives −96.
            val index = (q * (sorted.size - 1)).toInt().coerceIn(0, sorted.size - 1)
            return sorted[index]
        }

        /** Appends the gap, merging it with trailing gaps it overlaps. */
        private fun mergeGap(
            gap: SleepAnalyzer.Gap,
            into: MutableList<SleepAnalyzer.Gap>,
        ) {
            var merged = gap
            // Gaps that touch merge too, since the test is endMs >= startMs.
            while (into.isNotEmpty() && into.last().endMs >= merged.startMs) {
                val last = into.removeAt(into.lastIndex)
                merged = SleepAnalyzer.Gap(
                    minOf(merged.startMs, last.startMs),
                    maxOf(merged.endMs, last.endMs),
                )
            }
            into += merged
        }

        /**
         * Keeps spans sorted and non-overlapping; touching spans merge. For example, [0,10) and
         * [20,30) plus [8,22) become [0,30).
         */
        fun add(span: Span, spans: ArrayList<Span>) {
            var merged = span
            // Walk back from the end, merging overlapping spans and finding
            // the sorted insert position.
            var index = spans.size
            // Walking back stops at the first span ending before merged starts; every span passed
            // either merges or lies after merged, which sets the insert index.
            while (index > 0 && spans[index - 1].endMs >= merged.startMs) {
                index -= 1
                if (spans[index].startMs <= merged.endMs) {
                    merged = Span(
                        min(merged.startMs, spans[index].startMs),
                        max(merged.endMs, spans[index].endMs),
                    )
                    spans.removeAt(index)
                }
            }
            // The cap is checked after merging, so merges that shrink the list still allow the
            // span to be inserted.
            if (spans.size >= MAXIMUM_SOUND_SPANS) {
                // At the cap, extend the last span instead of growing the list.
                val last = spans.last()
                if (merged.endMs > last.endMs) {
                    spans[spans.size - 1] = Span(last.startMs, merged.endMs)
                }
                return
            }
            spans.add(index, merged)
        }
    }
}
