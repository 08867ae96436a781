package app.torsarix.sleepengine

import java.io.File
import java.net.URI

/**
 * A soundscape plan: the ordered phases the engine plays, each a set of layered sounds.
 *
 * Wire shape accepted by [parse]:
 *   `{ phases: [{ minutes: Number, layers: [{ uri: String, volume: Number }] }], fadeOut: Boolean }`
 *
 * Outside [0, durationMs) nothing is audible.
 */
data class SoundscapePlan(
    val phases: List<Phase>,
    val fadeOut: Boolean,
) {
    /** One segment of the plan: its layers and how long it lasts. */
    data class Phase(val layers: List<Layer>, val durationMs: Long)

    /** One layer of a phase. [volume] is its gain at full level. */
    data class Layer(val uri: String, val volume: Float)

    /** Total length of the plan: the sum of all phase durations. */
    val durationMs: Long get() = phases.sumOf { it.durationMs }

    /** Every URI any phase plays, in first-seen order, without duplicates. */
    val uris: List<String> get() = phases.flatMap { phase -> phase.layers.map { it.uri } }.distinct()

    /**
     * Per-URI gain target `0..1` at [elapsedMs], or null outside the plan.
     *
     * Within the last [CROSSFADE_MS] of a phase that has a successor, the outgoing layers fade out
     * linearly while the incoming ones fade in. The result covers every URI any phase plays, so a
     * sound that is not playing is reported as 0. When [fadeOut] is on, the final [FADE_OUT_MS] of
     * the whole plan ramps everything down to silence. Each gain is capped at 1.
     */
    fun volumesAt(elapsedMs: Long): Map<String, Float>? {
        val total = durationMs
        // An empty plan has a total of 0, so every call returns null.
        if (elapsedMs < 0 || elapsedMs >= total) return null

        // Seeding every URI with 0 lets getValue below never throw, and reports a sound that is
        // not playing as 0.
        val gains = uris.associateWith { 0f }.toMutableMap()
        var phaseEnd = 0L
        for ((i, phase) in phases.withIndex()) {
            phaseEnd += phase.durationMs
            if (elapsedMs < phaseEnd) {
                val next = phases.getOrNull(i + 1)
                // For example, a phase ending at 60,000 ms gives mix 0.5 at 56,000 ms and 0 before
                // 52,000 ms. A phase shorter than CROSSFADE_MS is already partly mixed at its
                // start.
                val mix = if (next == null) 0f
                    else ((elapsedMs - (phaseEnd - CROSSFADE_MS)).toFloat() / CROSSFADE_MS)
                        .coerceIn(0f, 1f)
                fun add(layers: List<Layer>, weight: Float) {
                    // A URI present in both phases gets the sum of its two weighted volumes.
                    for (l in layers) gains[l.uri] = gains.getValue(l.uri) + l.volume * weight
                }
                add(phase.layers, 1f - mix)
                next?.let { add(it.layers, mix) }
                // Only the phase containing elapsedMs and its successor contribute.
                break
            }
        }
        // Linear final fade: remaining / FADE_OUT_MS.
        val fade = if (fadeOut) minOf(1f, (total - elapsedMs).toFloat() / FADE_OUT_MS) else 1f
        // The cap is applied after the fade so summed layers stay within 1. For example, 150,000
        // ms remaining gives a fade of 0.5.
        return gains.mapValues { minOf(1f, it.value * fade) }
    }

    companion object {
        /** Maximum number of phases in a plan. */
        const val MAX_PHASES = 6

        /** Maximum length of a single phase, and of the whole plan, in minutes. */
        const val MAX_MINUTES = 720.0

        /** The crossfade window at each phase boundary. */
        const val CROSSFADE_MS = 8_000L

        /** Fade-out window at the end of the plan when fadeOut is on. */
        const val FADE_OUT_MS = 300_000L

        /** Maximum number of layers in a phase. */
        const val MAX_LAYERS = 8

        /**
         * Validate a plan body. null for anything out of bounds: missing or malformed fields, no
         * phases or too many, a phase or total duration outside the limits, no layers or too many,
         * a URI that is not a local `file://` path, or a volume outside 0..1.
         */
        fun parse(body: Map<String, Any?>): SoundscapePlan? {
            val stages = body["phases"] as? List<*> ?: return null
            if (stages.isEmpty() || stages.size > MAX_PHASES) return null

            // A return null inside these inline map lambdas exits parse itself and rejects the
            // whole plan.
            val phases = stages.map { rawStage ->
                val stage = rawStage as? Map<String, Any?> ?: return null
                val minutes = stage.number("minutes") ?: return null
                // number() has already rejected NaN and infinities.
                if (minutes <= 0 || minutes > MAX_MINUTES) return null

                val layers = stage["layers"] as? List<*> ?: return null
                if (layers.isEmpty() || layers.size > MAX_LAYERS) return null

                // Fractional minutes are converted to milliseconds and truncated: 0.5 minutes
                // becomes 30,000 ms.
                Phase(layers.map { rawLayer ->
                    val layer = rawLayer as? Map<String, Any?> ?: return null
                    val uri = layer["uri"] as? String ?: return null
                    // The URI is only checked here. The layer keeps the original string.
                    fileFor(uri) ?: return null
                    // 0 is a valid volume; only values outside 0..1 are refused.
                    val volume = layer.number("volume") ?: return null
                    if (volume !in 0.0..1.0) return null
                    Layer(uri, volume.toFloat())
                }, (minutes * 60_000).toLong())
            }

            val totalMs = phases.sumOf { it.durationMs }
            // Each phase may reach MAX_MINUTES on its own, so this check is what bounds the sum at
            // 43,200,000 ms.
            if (totalMs > MAX_MINUTES * 60_000) return null

            // A missing or non-Boolean fadeOut defaults to on.
            return SoundscapePlan(phases, body["fadeOut"] as? Boolean ?: true)
        }

        /**
         * The local file a plan entry names, or null.
         *
         * Only a parseable URI with the `file` scheme and a non-empty path is accepted.
         */
        fun fileFor(uri: String): File? = runCatching {
            val parsed = URI(uri)
            // A malformed URI throws, which is caught as null. An opaque URI such as file:x has no
            // path and is refused.
            parsed.takeIf { it.scheme == "file" }?.path?.takeIf { it.isNotEmpty() }?.let(::File)
        }.getOrNull()

        private fun Map<String, Any?>.number(key: String): Double? {
            val value = (this[key] as? Number)?.toDouble() ?: return null
            return value.takeIf { it.isFinite() }
        }
    }
}
