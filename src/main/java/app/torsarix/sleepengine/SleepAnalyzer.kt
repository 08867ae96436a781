/*
 * Detects sleep noises and movement from a live audio stream and accelerometer magnitudes. Audio
 * is cut into 1024-sample frames that overlap by half, and each frame is classified as cough,
 * talk, noise or snore from its RMS, an adapting noise floor, band energy ratios and zero-crossing
 * rate. Every frame's RMS also enters a ring buffer, and every 40 hops the recent envelope is
 * scanned for evenly spaced peaks that mark rhythmic snoring. Frames add up into 30-second epochs
 * that track the quiet ratio, a long quiet run fixes the asleep time, and pauses in input are kept
 * as merged gaps. Public methods synchronize on one lock, and methods ending in Locked expect that
 * lock to be held.
 */
package app.torsarix.sleepengine

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Realtime on-device sleep-noise detection from an audio sample stream.
 */
class SleepAnalyzer(private val clock: () -> Long = { System.currentTimeMillis() }) {

    // A span in epoch milliseconds with no ingested audio, or an epoch with too little audio;
    // overlapping or touching spans are merged.
    data class Gap(val startMs: Long, val endMs: Long)

    // liveState fills events with an empty list, while snapshot copies the retained events.
    data class Snapshot(
        val counts: Map<String, Int>,
        val events: List<SleepDetectedEvent>,
        val asleepAtMs: Long?,
        val lastActiveAtMs: Long?,
        val quietRatio: Double?,
        val snoreMs: Int,
        val snoreEvidence: Map<String, Double>,
        val gaps: List<Gap>,
    )

    private val lock = Any()

    // The hop is half of this frame length, so at 16000 Hz one hop lasts 512 / 16000 = 0.032 s.
    private val FFT_SIZE = 1024
    private val fft = RealSpectrum(FFT_SIZE)
    private var sampleRate = 16000.0
    private var pending = FloatArray(FFT_SIZE * 8)
    private var pendingCount = 0
    private var startedAtMs = clock()
    private var noiseFloor = 0.008f

    // At 16000 Hz the 1024 entries cover about 32.8 s. At 48000 Hz the hop is about 0.0107 s, so
    // the 12-second snore window would need about 1125 entries and is cut to 1024 (about 10.9 s).
    private val RMS_CAP = 1024
    private val rmsRing = FloatArray(RMS_CAP)
    private var rmsWrite = 0
    private var rmsFilled = 0

    private var hopsSinceEnvelope = 0
    // Holds the last emit time for each type, so emitLocked can drop repeats inside that type's
    // window.
    private val lastEventAt = HashMap<String, Long>()
    private val events = ArrayList<SleepDetectedEvent>()
    private val counts: HashMap<String, Int> = emptyCounts()
    private var lastAccel: Double? = null
    private var quietSince: Long? = null
    private var asleepAtMs: Long? = null
    private var lastActiveAtMs: Long? = null
    // Far in the past, but still safe to subtract from a timestamp without overflow.
    private var lastSpectrumAt = Long.MIN_VALUE / 2

    private val snoreEvidence = SnoreEvidence()
    private var snoreMs = 0
    // The MIN_VALUE / 2 start makes the first emit look more than 20 s old, so its chunk count
    // starts at 1.
    private var lastSnoreEmit = Long.MIN_VALUE / 2
    private var snoreChunks = 0
    private var lastTalkEmit = Long.MIN_VALUE / 2
    private var talkChunks = 0
    private var lastCoughEmit = Long.MIN_VALUE / 2
    private var coughChunks = 0

    private var epochStartedAt = clock()
    private var epochEnergy = 0f
    private var epochFrames = 0
    private var epochHadMotion = false
    private var epochAudioSeconds = 0.0
    private var quietEpochs = 0
    private var totalEpochs = 0

    private var lastIngestAt = clock()
    private val gaps = ArrayList<Gap>()

    // Clamps the rate to at least 8000 Hz and restarts the session time, so the 8-second and
    // 12-second warm-ups run again. The six count keys are put back with zero.
    fun reset(sampleRate: Double) = synchronized(lock) {
        this.sampleRate = maxOf(8000.0, sampleRate)
        pendingCount = 0
        startedAtMs = clock()
        noiseFloor = 0.008f
        rmsWrite = 0; rmsFilled = 0; hopsSinceEnvelope = 0
        lastEventAt.clear(); events.clear()
        counts.clear(); counts.putAll(emptyCounts())
        lastAccel = null; quietSince = null; asleepAtMs = null; lastActiveAtMs = null
        lastSpectrumAt = Long.MIN_VALUE / 2
        snoreMs = 0; snoreEvidence.reset(); lastSnoreEmit = Long.MIN_VALUE / 2; snoreChunks = 0
        lastTalkEmit = Long.MIN_VALUE / 2; talkChunks = 0
        lastCoughEmit = Long.MIN_VALUE / 2; coughChunks = 0
        epochStartedAt = clock(); epochEnergy = 0f; epochFrames = 0
        epochHadMotion = false; epochAudioSeconds = 0.0; quietEpochs = 0; totalEpochs = 0
        lastIngestAt = clock(); gaps.clear()
    }

    // Drops buffered audio but keeps counts, events, sleep times, gaps and cooldowns. Clearing
    // lastAccel stops the first new reading from being compared with a stale one.
    fun resumeCapture(sampleRate: Double) = synchronized(lock) {
        discardAudioWindow()
        this.sampleRate = maxOf(8000.0, sampleRate)
        lastAccel = null
    }

    // Discards the open epoch without closing it, so it counts as neither quiet nor a gap.
    // Clearing quietSince means falling asleep needs a fresh quiet run. Chunk counters restart,
    // but last emit times stay, so cooldowns still apply.
    fun discardAudioWindow() = synchronized(lock) {
        snoreEvidence.clearWindow()
        pendingCount = 0
        rmsWrite = 0; rmsFilled = 0; hopsSinceEnvelope = 0
        quietSince = null
        epochStartedAt = clock(); epochEnergy = 0f; epochFrames = 0; epochHadMotion = false; epochAudioSeconds = 0.0
        snoreChunks = 0; talkChunks = 0; coughChunks = 0
    }

    /** Feed a chunk of audio samples. Returns any events detected. */
    fun ingest(samples: FloatArray, count: Int): List<SleepDetectedEvent> = synchronized(lock) {
        // Returns before noteIngestLocked, so an empty chunk does not refresh lastIngestAt.
        if (count <= 0) return emptyList()
        noteIngestLocked()
        // Grows the buffer to at least double its size. System.arraycopy throws if count exceeds
        // samples.size.
        if (pendingCount + count > pending.size) {
            pending.copyOf(maxOf(pending.size * 2, pendingCount + count)).also { pending = it }
        }
        System.arraycopy(samples, 0, pending, pendingCount, count)
        pendingCount += count

        val found = ArrayList<SleepDetectedEvent>()
        var offset = 0
        val frame = FloatArray(FFT_SIZE)
        // Each frame advances half a frame. Example: with 1500 pending samples, one frame is read
        // at offset 0, the offset becomes 512, and 988 samples remain, which is too few for
        // another frame.
        while (pendingCount - offset >= FFT_SIZE) {
            System.arraycopy(pending, offset, frame, 0, FFT_SIZE)
            offset += FFT_SIZE / 2
            classifyFrame(frame)?.let(found::add)
        }
        // Moves the unread tail, including the overlapping half, to the front for the next call.
        if (offset > 0) {
            System.arraycopy(pending, offset, pending, 0, pendingCount - offset)
            pendingCount -= offset
        }
        found
    }

    /** Accelerometer magnitude → movement bursts. */
    fun ingestAcceleration(magnitude: Double): SleepDetectedEvent? = synchronized(lock) {
        // For the first 12 s only the baseline is stored. After that a delta above 0.08 marks
        // activity, and a delta above 0.18 emits movement with confidence force + 0.45 capped at
        // 0.95, so 0.3 gives 0.75. emitLocked drops repeats within 2.4 s.
        if (secondsSince(startedAtMs) < 12) { lastAccel = magnitude; return null }
        var event: SleepDetectedEvent? = null
        lastAccel?.let {
            val force = abs(magnitude - it)
            if (force > 0.08) { markActiveLocked(); epochHadMotion = true }
            if (force > 0.18) event = emitLocked("movement", 400, minOf(0.95, force + 0.45))
        }
        lastAccel = magnitude
        event
    }

    // Unlike snapshot, it does not close an epoch that is due, so quietRatio can miss the newest
    // 30 s.
    fun liveState(): Snapshot = synchronized(lock) {
        Snapshot(
            counts = HashMap(counts), events = emptyList(),
            asleepAtMs = asleepAtMs, lastActiveAtMs = lastActiveAtMs,
            quietRatio = quietRatioLocked(), snoreMs = snoreMs,
            snoreEvidence = snoreEvidence.payload(), gaps = gapsLocked(),
        )
    }

    fun snapshot(): Snapshot = synchronized(lock) {
        closeEpochIfNeededLocked()
        Snapshot(
            counts = HashMap(counts), events = ArrayList(events),
            asleepAtMs = asleepAtMs, lastActiveAtMs = lastActiveAtMs,
            quietRatio = quietRatioLocked(), snoreMs = snoreMs,
            snoreEvidence = snoreEvidence.payload(), gaps = gapsLocked(),
        )
    }

    // ---------------- Gap tracking ----------------

    private fun noteIngestLocked() {
        // A pause over GAP_SECONDS becomes a gap, and the quiet run restarts because quiet cannot
        // be assumed across it. max keeps lastIngestAt from moving back if the clock does.
        val now = clock()
        if (secondsBetween(lastIngestAt, now) > GAP_SECONDS) {
            recordGapLocked(Gap(lastIngestAt, now))
            quietSince = null
        }
        lastIngestAt = max(lastIngestAt, now)
    }

    private fun recordGapLocked(gap: Gap) {
        mergeGap(gap, gaps)
        // Above 200 gaps, the first two are joined into one span from the first start to the
        // second end. The count stays at the cap and the earliest history loses detail.
        if (gaps.size > GAP_CAP) {
            gaps[0] = gaps[0].copy(endMs = gaps[1].endMs)
            gaps.removeAt(1)
        }
    }

    // Adds a still-growing pause to a copy only, because its end is not yet known.
    private fun gapsLocked(): List<Gap> {
        val now = clock()
        val result = ArrayList(gaps)
        if (secondsBetween(lastIngestAt, now) > GAP_SECONDS) {
            mergeGap(Gap(lastIngestAt, now), result)
        }
        return result
    }

    // ---------------- Frame classification ----------------

    private fun classifyFrame(frame: FloatArray): SleepDetectedEvent? {
        // The first 8 s only train the noise floor; no envelope, epoch or event is produced.
        if (secondsSince(startedAtMs) < 8) { updateNoiseFloor(rms(frame)); return null }
        val rms = rms(frame)
        updateNoiseFloor(rms)
        pushRmsLocked(rms)
        updateSleepPhaseLocked(rms)

        epochEnergy += rms
        epochFrames += 1
        epochAudioSeconds += hopSecondsLocked()
        // Epoch time is counted in hop seconds so closeEpochIfNeededLocked can compare audio
        // coverage with wall time.
        closeEpochIfNeededLocked()

        hopsSinceEnvelope += 1
        val hopMs = (hopSecondsLocked() * 1000).roundToInt()
        var isSnore = false
        var addSnoreMs = 0
        // Roughly every 1.28 s at 16000 Hz. A positive check credits 40 hops, so 32 × 40 = 1280
        // ms.
        if (hopsSinceEnvelope >= 40) {
            hopsSinceEnvelope = 0
            isSnore = snoreFromEnvelopeLocked()
            if (isSnore) { addSnoreMs = maxOf(hopMs * 40, 1); snoreMs += addSnoreMs }
        }

        var event: SleepDetectedEvent? = null
        // With a floor of 0.008 the talk floor is 0.0132 and the loud floor is 0.044.
        val talkFloor = maxOf(noiseFloor * 1.65f, 0.0045f)
        val loudFloor = maxOf(noiseFloor * 5.5f, 0.018f)
        var breathCandidate = false

        // The spectrum is computed at most every 0.25 s and only for frames at or above the talk
        // floor.
        if (rms >= talkFloor && secondsSince(lastSpectrumAt) >= 0.25) {
            lastSpectrumAt = clock()
            val bins = fft.magnitudes(frame)
            val nyquist = sampleRate / 2
            val low = bandRatio(bins, 60.0, 500.0, nyquist)
            val mid = bandRatio(bins, 280.0, 1400.0, nyquist)
            // At 8000 Hz the Nyquist is 4000, so the high band spans 1800 to 3999 Hz.
            val high = bandRatio(bins, 1800.0, minOf(7000.0, nyquist - 1), nyquist)
            val crossingRate = zeroCrossingRate(frame)

            // The first matching branch wins, so a frame that meets the cough rule is never also
            // tested as talk.
            when {
                rms > loudFloor * 1.8f && high > 0.28f && crossingRate > 0.12f -> event = emitCoughLocked()
                rms > loudFloor * 0.7f && mid > 0.32f && crossingRate > 0.06f && crossingRate < 0.22f && high < 0.35f -> event = emitTalkLocked()
                rms > loudFloor * 1.4f && high > 0.22f && low < 0.22f -> event = emitLocked("noise", 500, 0.48)
                rms >= talkFloor && low > 0.22f && high < 0.34f && crossingRate < 0.18f -> breathCandidate = true
            }
        }

        // The envelope check credits 40 hops of snore time, and a breath-like frame credits one. A
        // snore event is tried only when nothing else fired in this frame.
        if (isSnore || breathCandidate) {
            if (!isSnore) { addSnoreMs = maxOf(hopMs, 1); snoreMs += addSnoreMs }
            if (event == null) event = emitSnoreLocked(if (isSnore) 0.72 else 0.55)
        }
        // Every frame after warm-up is reported here, even one that added no snore time.
        snoreEvidence.observe(rms.toDouble(), hopSecondsLocked(), addSnoreMs.toDouble())
        return event
    }

    // ---------------- Sliding RMS envelope ----------------

    private fun pushRmsLocked(value: Float) {
        rmsRing[rmsWrite] = value
        rmsWrite = (rmsWrite + 1) % RMS_CAP
        if (rmsFilled < RMS_CAP) rmsFilled += 1
    }

    // Index 0 is the oldest held value. Example: with rmsWrite 5 and a full ring, index 0 maps to
    // slot 5.
    private fun rmsAtLocked(index: Int): Float {
        val start = (rmsWrite - rmsFilled + RMS_CAP) % RMS_CAP
        return rmsRing[(start + index) % RMS_CAP]
    }

    // Needs at least 80 frames (2.56 s at 16000 Hz) and a mean above 1.7 × floor. Peaks must be
    // local maxima above both 1.35 × mean and 2.2 × floor, at least max(8, 1.8 s / hop) frames
    // apart. Intervals between 2.2 and 7.5 s are kept; at least two are needed, with a relative
    // spread below 0.38. Example: intervals 3.0, 3.5 and 4.0 give a deviation of 0.408 and a
    // spread of 0.117, which counts as a snore.
    private fun snoreFromEnvelopeLocked(): Boolean {
        val hop = hopSecondsLocked()
        val maxFrames = minOf(rmsFilled, (12.0 / hop).toInt())
        if (maxFrames < 80) return false

        val start = rmsFilled - maxFrames
        var mean = 0f
        for (i in start until rmsFilled) mean += rmsAtLocked(i)
        mean /= maxFrames
        if (mean <= noiseFloor * 1.7f) return false

        val minSpacing = maxOf(8, (1.8 / hop).toInt())
        val peaks = ArrayList<Int>()
        var last = -minSpacing
        // Skips two frames at each end so the neighbour reads stay within the window.
        for (i in (start + 2) until (rmsFilled - 2)) {
            val v = rmsAtLocked(i)
            val isPeak = v > mean * 1.35f && v > noiseFloor * 2.2f && v >= rmsAtLocked(i - 1) && v >= rmsAtLocked(i + 1)
            if (isPeak && i - last >= minSpacing) { peaks.add(i); last = i }
        }
        if (peaks.size < 3) return false

        val intervals = (1 until peaks.size).map { (peaks[it] - peaks[it - 1]) * hop }
            .filter { it >= 2.2 && it <= 7.5 }
        if (intervals.size < 2) return false

        val average = intervals.sum() / intervals.size
        val spread = sqrt(intervals.sumOf { (it - average) * (it - average) } / intervals.size) / maxOf(average, 0.1)
        return spread < 0.38
    }

    // The cooldown is 8 s. Emits less than 20 s apart grow the chunk count up to 3, giving
    // durations of 6, 12 or 18 s; a longer pause resets it to 1.
    private fun emitSnoreLocked(confidence: Double): SleepDetectedEvent? {
        val now = clock()
        val since = secondsBetween(lastSnoreEmit, now)
        if (since < 8) return null
        snoreChunks = if (since > 20) 1 else minOf(3, snoreChunks + 1)
        lastSnoreEmit = now
        return emitLocked("snore", snoreChunks * 6000, confidence)
    }

    // Same chunking as snore but with a 6 s cooldown and a fixed confidence.
    private fun emitTalkLocked(): SleepDetectedEvent? {
        val now = clock()
        val since = secondsBetween(lastTalkEmit, now)
        if (since < 6) return null
        talkChunks = if (since > 20) 1 else minOf(3, talkChunks + 1)
        lastTalkEmit = now
        return emitLocked("talk", talkChunks * 6000, 0.55)
    }

    private fun emitCoughLocked(): SleepDetectedEvent? {
        val now = clock()
        val since = secondsBetween(lastCoughEmit, now)
        if (since < 6) return null
        coughChunks = if (since > 20) 1 else minOf(3, coughChunks + 1)
        lastCoughEmit = now
        return emitLocked("cough", coughChunks * 6000, 0.62)
    }

    private fun hopSecondsLocked(): Double = (FFT_SIZE / 2) / max(sampleRate, 8000.0)

    // ---------------- Epoch close + sleep-phase logic ----------------

    private fun closeEpochIfNeededLocked() {
        // An epoch closes once 30 s of wall time have passed, and a late call folds all the
        // elapsed time into one epoch. It counts only if its audio covered at least half that
        // time; for example, 12 s of audio in 30 s is recorded as a gap. It is quiet when the mean
        // RMS is below max(2.4 × floor, 0.008) and no motion was seen.
        val now = clock()
        val epochSeconds = secondsBetween(epochStartedAt, now)
        if (epochSeconds < 30) return
        if (epochFrames > 0 && epochAudioSeconds >= epochSeconds / 2) {
            val meanEnergy = epochEnergy / epochFrames
            val isQuiet = meanEnergy < maxOf(noiseFloor * 2.4f, 0.008f) && !epochHadMotion
            totalEpochs += 1
            if (isQuiet) quietEpochs += 1
        } else {
            recordGapLocked(Gap(epochStartedAt, now))
            quietSince = null
        }
        epochStartedAt = now
        epochEnergy = 0f; epochFrames = 0; epochHadMotion = false; epochAudioSeconds = 0.0
    }

    // Null until an epoch has been counted.
    private fun quietRatioLocked(): Double? =
        if (totalEpochs <= 0) null else quietEpochs.toDouble() / totalEpochs

    // Frames between the quiet and active limits neither start nor break a quiet run. asleepAtMs
    // is set once, to the start of the first quiet run lasting 480 s, and only reset clears it.
    private fun updateSleepPhaseLocked(energy: Float) {
        val now = clock()
        val quietLimit = maxOf(noiseFloor * 2.2f, 0.008f)
        val isQuiet = energy < quietLimit
        val isActive = energy > maxOf(noiseFloor * 10f, 0.05f)

        if (isQuiet) {
            if (quietSince == null) quietSince = now
            val start = quietSince ?: return
            if (asleepAtMs == null && secondsBetween(start, now) >= 480) asleepAtMs = start
        } else if (isActive) {
            markActiveLocked()
        }
    }

    private fun markActiveLocked() { lastActiveAtMs = clock(); quietSince = null }

    // Movement, talk and cough mark activity, but snore and noise do not. Only the newest 250
    // events are kept.
    private fun emitLocked(
        type: String, durationMs: Int, confidence: Double,
    ): SleepDetectedEvent? {
        val now = clock()
        val window = when (type) {
            "snore" -> 8.0; "movement" -> 2.4; "cough" -> 6.0; "talk" -> 6.0
            else -> 3.2
        }
        lastEventAt[type]?.let {
            if (secondsBetween(it, now) < window) return null
        }
        lastEventAt[type] = now
        if (type == "movement" || type == "talk" || type == "cough") {
            lastActiveAtMs = now; quietSince = null
        }
        counts[type] = (counts[type] ?: 0) + 1
        val event = SleepDetectedEvent(type, now, durationMs, confidence)
        events.add(event)
        if (events.size > 250) events.subList(0, events.size - 250).clear()
        return event
    }

    // ---------------- DSP helpers ----------------

    private fun updateNoiseFloor(energy: Float) {
        // The result is never above the current floor, so louder frames leave it unchanged and
        // quieter ones lower it by 4% of the difference. Example: floor 0.008 and a frame at 0.002
        // give 0.00776.
        val next = minOf(energy, noiseFloor) * 0.04f + noiseFloor * 0.96f
        noiseFloor = max(0.002f, minOf(next, 0.05f))
    }

    private fun rms(frame: FloatArray): Float {
        var sum = 0f
        for (v in frame) sum += v * v
        return sqrt(sum / frame.size)
    }

    // A pair that includes an exact zero does not count as a crossing. The result is divided by
    // the frame size.
    private fun zeroCrossingRate(frame: FloatArray): Float {
        if (frame.size <= 1) return 0f
        var crossings = 0
        for (i in 1 until frame.size) {
            val a = frame[i]; val b = frame[i - 1]
            if (a != 0f && b != 0f && (a > 0) != (b > 0)) crossings += 1
        }
        return crossings.toFloat() / frame.size
    }

    // Assumes the bins span 0 to Nyquist evenly. Bin 0 is left out of the slice but kept in the
    // total. Example: 513 values at a Nyquist of 8000 give 15.625 Hz bins, so 60 to 500 Hz covers
    // bins 4 to 32.
    private fun bandRatio(spectrum: FloatArray, lowHz: Double, highHz: Double, nyquist: Double): Float {
        val binSize = nyquist / max(spectrum.size - 1, 1)
        val start = max(1, (lowHz / binSize).roundToInt())
        val end = minOf(spectrum.size - 1, (highHz / binSize).roundToInt())
        if (end <= start) return 0f
        var total = 0f
        for (v in spectrum) total += v
        var slice = 0f
        for (i in start..end) slice += spectrum[i]
        return if (total <= 0f) 0f else slice / total
    }

    private fun secondsSince(ms: Long): Double = secondsBetween(ms, clock())
    // The MIN_VALUE / 2 sentinels keep this subtraction within Long range.
    private fun secondsBetween(fromMs: Long, toMs: Long): Double = (toMs - fromMs) / 1000.0

    companion object {
        const val GAP_SECONDS = 5.0
        private const val GAP_CAP = 200

        fun emptyCounts(): HashMap<String, Int> = hashMapOf(
            "snore" to 0, "cough" to 0, "talk" to 0, "movement" to 0,
            "noise" to 0, "breath_irregular" to 0,
        )

        /**
         * Expects the list to be ordered by time and joins the new gap with every trailing gap
         * that overlaps or touches it.
         */
        private fun mergeGap(gap: Gap, into: ArrayList<Gap>) {
            var next = gap
            while (into.isNotEmpty() && into.last().endMs >= next.startMs) {
                val last = into.removeAt(into.size - 1)
                next = Gap(minOf(next.startMs, last.startMs), maxOf(next.endMs, last.endMs))
            }
            into.add(next)
        }

        /**
         * Adds monotonic elapsed time to the wall-clock start and never returns a time before that
         * start.
         */
        fun sessionClock(startedAtMs: Long, startedElapsedMs: Long, elapsed: () -> Long): () -> Long =
            { startedAtMs + max(0L, elapsed() - startedElapsedMs) }
    }
}
