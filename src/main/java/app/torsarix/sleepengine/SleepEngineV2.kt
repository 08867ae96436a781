/*
 * Builds the V2 result for one night from an analyzer snapshot and the classified sounds.
 * fallbackReason returns a code naming the first layer that is not ready, or null when V2 output
 * can be used. night resolves the onset and wake bounds, and apply writes scalar fields, event
 * counts and a sorted, capped event list into a payload map the caller supplies. Counts and the
 * event list share the same talk-window filter and noise veto, so talk and noise are judged the
 * same way in both.
 */
package app.torsarix.sleepengine

import kotlin.math.max

/**
 * Turns the V2 analyzer snapshot and the classified sounds of a night into the
 * result payload.
 */
object SleepEngineV2 {
    const val ANALYSIS = "v2"
    const val SNORE_LEAD_MS = 12_000L
    const val NOISE_OVERLAP_SLACK_MS = 1_000L
    const val MAXIMUM_EVENTS = 250

    /**
     * Checks in order the shadow analysis status, then the classifier status, then the snapshot
     * and its onset, and the first problem found gives a prefixed code. For example, a running
     * analysis with a null classifier gives "l2_missing".
     */
    fun fallbackReason(
        status: SleepShadowAnalysis.Status?,
        classifier: SleepSoundClassifier.Status?,
        snapshot: SleepAnalyzerV2.Snapshot?,
    ): String? = when (status) {
        null -> "v2_off"
        is SleepShadowAnalysis.Status.Disabled -> "v2_${status.reason}"
        is SleepShadowAnalysis.Status.Failed -> "v2_${status.reason}"
        SleepShadowAnalysis.Status.Running -> when (classifier) {
            null -> "l2_missing"
            is SleepSoundClassifier.Status.Disabled -> "l2_${classifier.reason}"
            is SleepSoundClassifier.Status.Failed -> "l2_${classifier.reason}"
            SleepSoundClassifier.Status.Running -> when {
                snapshot == null -> "v2_missing"
                snapshot.asleepAtMs == null -> "no_onset"
                else -> null
            }
        }
    }

    fun night(
        snapshot: SleepAnalyzerV2.Snapshot,
        sounds: List<SleepSoundClassifier.SoundEvent>,
        startedAtMs: Long,
        endedAtMs: Long,
    ): Night? {
        val bounds = SleepShadowAnalysis.v2Bounds(snapshot, startedAtMs, endedAtMs)
        // A Night is built only when both onset and wake are known, which is why its asleepMs and
        // awakeMs are non-null.
        val asleep = bounds.asleepMs ?: return null
        val awake = bounds.awakeMs ?: return null
        return Night(snapshot, sounds, asleep, awake, bounds.sleepMs, bounds.unobservedMs)
    }

    /**
     * Merges snapshot events, included sounds and surviving noise, then sorts them by start.
     * sortedBy is stable, so events with the same start keep this insertion order. Above 250
     * events only the latest are kept, so 300 events lose the 50 earliest.
     */
    fun events(
        snapshot: SleepAnalyzerV2.Snapshot,
        sounds: List<SleepSoundClassifier.SoundEvent>,
        asleepMs: Long?,
        awakeMs: Long?,
    ): List<SleepDetectedEvent> {
        return buildList {
            addAll(snapshot.events.map {
                SleepDetectedEvent(it.kind, it.startedAtMs, it.durationMs, it.confidence)
            })
            sounds.filter { included(it, asleepMs, awakeMs) }.forEach { add(soundEvent(it)) }
            noise(snapshot, sounds, asleepMs, awakeMs).forEach {
                add(SleepDetectedEvent(it.kind, it.startedAtMs, it.durationMs, it.confidence))
            }
        }.sortedBy { it.startedAtMs }.let { all ->
            if (all.size > MAXIMUM_EVENTS) all.subList(all.size - MAXIMUM_EVENTS, all.size).toList()
            else all
        }
    }

    fun soundEvent(sound: SleepSoundClassifier.SoundEvent): SleepDetectedEvent =
        SleepDetectedEvent(
            sound.kind,
            sound.startMs,
            SleepShadowAnalysis.milliseconds((sound.endMs - sound.startMs).toDouble()),
            sound.confidence.coerceIn(0.0, 1.0),
        )

    /**
     * Only talk is windowed and every other kind passes. Talk needs a known onset and a start
     * within asleep..awake, and a null wake leaves the window open-ended.
     */
    fun included(
        sound: SleepSoundClassifier.SoundEvent,
        asleepMs: Long?,
        awakeMs: Long?,
    ): Boolean =
        sound.kind != "talk" ||
            (asleepMs != null && sound.startMs >= asleepMs && (awakeMs == null || sound.startMs <= awakeMs))

    fun noise(
        snapshot: SleepAnalyzerV2.Snapshot,
        sounds: List<SleepSoundClassifier.SoundEvent>,
        asleepMs: Long?,
        awakeMs: Long?,
    ): List<SleepAnalyzerV2.Event> {
        if (asleepMs == null) return emptyList()
        val baseline = snapshot.noiseEvents
            .filter { it.startedAtMs >= asleepMs && (awakeMs == null || it.startedAtMs <= awakeMs) }
            .sortedBy { it.startedAtMs }
        if (baseline.isEmpty()) return emptyList()

        // Snore spans (started earlier by a lead) and classified sound spans are
        // merged into vetoes; a noise event overlapping any veto is dropped.
        val veto = buildList {
            snapshot.snoreSpans.forEach {
                add(longArrayOf(
                    it.startMs - SNORE_LEAD_MS,
                    it.endMs,
                ))
            }
            sounds.forEach { add(longArrayOf(it.startMs, it.endMs)) }
        }.sortedBy { it[0] }
        // Sorted spans that overlap or touch (start not after the previous end) are merged, so
        // [0,5000] and [4000,9000] become [0,9000]. copyOf keeps the later write to last[1] off
        // the source arrays.
        val merged = ArrayList<LongArray>()
        for (span in veto) {
            val last = merged.lastOrNull()
            if (last == null || span[0] > last[1]) {
                merged += span.copyOf()
            } else {
                last[1] = max(last[1], span[1])
            }
        }
        // The index only moves forward. Baseline is sorted by start, so a veto that ends before
        // one event's padded start also ends before every later one. An event is kept when no veto
        // remains or the next veto begins at or after its padded end. For example, noise at 10000
        // lasting 2000 pads to [9000,13000]: a veto starting at 12500 drops it, and one starting
        // at 13000 keeps it.
        var vetoIndex = 0
        return baseline.filter { event ->
            val start = event.startedAtMs - NOISE_OVERLAP_SLACK_MS
            val end = event.startedAtMs + event.durationMs + NOISE_OVERLAP_SLACK_MS
            while (vetoIndex < merged.size && merged[vetoIndex][1] <= start) vetoIndex++
            vetoIndex >= merged.size || merged[vetoIndex][0] >= end
        }
    }

    /**
     * Snore and movement come from snapshot totals. Each included sound adds one under its kind,
     * creating keys for unlisted kinds. The noise entry is then overwritten by the vetoed noise
     * count.
     */
    fun eventCounts(
        snapshot: SleepAnalyzerV2.Snapshot,
        sounds: List<SleepSoundClassifier.SoundEvent>,
        asleepMs: Long?,
        awakeMs: Long?,
    ): Map<String, Int> = linkedMapOf(
        "snore" to snapshot.snoreEvents,
        "movement" to snapshot.movementCount,
        "talk" to 0,
        "cough" to 0,
        "noise" to 0,
        "breath_irregular" to 0,
    ).also { counts ->
        sounds.filter { included(it, asleepMs, awakeMs) }.forEach {
            counts[it.kind] = (counts[it.kind] ?: 0) + 1
        }
        counts["noise"] = noise(snapshot, sounds, asleepMs, awakeMs).size
    }

    /**
     * Null when no epochs were scored, which avoids 0/0. For example, 30 quiet and 10 active
     * epochs give 0.75 before the finite check.
     */
    fun quietRatio(snapshot: SleepAnalyzerV2.Snapshot): Double? =
        (snapshot.quietEpochs + snapshot.activeEpochs).takeIf { it > 0 }?.let {
            SleepShadowAnalysis.finite(snapshot.quietEpochs.toDouble() / it)
        }

    /**
     * Writes the V2 results of the night into the payload; talk outside the detected
     * onset/wake window is not counted.
     */
    fun apply(
        night: Night,
        payload: MutableMap<String, Any?>,
        iso: (Long) -> String?,
        eventPayload: (SleepDetectedEvent) -> Map<String, Any?>,
    ) {
        val snapshot = night.snapshot
        payload["analysis"] = ANALYSIS
        payload["sleepMs"] = night.sleepMs
        payload["unobservedMs"] = night.unobservedMs
        payload["asleepAt"] = iso(night.asleepMs)
        payload["awakeAt"] = iso(night.awakeMs)
        payload["snoreMs"] = snapshot.snoreMs
        payload["eventCounts"] = eventCounts(snapshot, night.sounds, night.asleepMs, night.awakeMs)
        payload["events"] = events(snapshot, night.sounds, night.asleepMs, night.awakeMs).map(eventPayload)
        // A null ratio removes any quietRatio already in the map rather than leaving it.
        // snoreEvidence is removed in every case.
        quietRatio(snapshot)?.let { payload["quietRatio"] = it } ?: payload.remove("quietRatio")
        payload.remove("snoreEvidence")
    }

    data class Night(
        val snapshot: SleepAnalyzerV2.Snapshot,
        val sounds: List<SleepSoundClassifier.SoundEvent>,
        val asleepMs: Long,
        val awakeMs: Long,
        val sleepMs: Int,
        val unobservedMs: Int,
    )
}
