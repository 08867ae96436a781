package app.torsarix.sleepengine

import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Buffers 3 s of PCM, resamples it to YAMNet's 16 kHz and classifies as three
 * ~0.975 s patches, reporting per-window means of the tracked display labels.
 * The model inference is injected as a function.
 */
class YamnetWindows(
    private val rate: Double,
    labels: List<String>,
    private val infer: (FloatArray) -> FloatArray,
) : SoundWindowClassifying {

    companion object {
        const val TARGET_RATE = 16000.0
        const val WINDOW_SECONDS = 3.0
        const val PATCH_SAMPLES = 15600
        const val PATCHES = 3
        /**
         * Three patches use 46800 of these samples, so the last 1200 resampled samples (0.075 s)
         * are never classified.
         */
        const val WINDOW_SAMPLES = 48000 // 3 s @ 16 kHz

        /** A stable, low-cardinality reason label built from the error's class
         *  name, never the throwable's message. */
        fun failureReason(error: Throwable): String {
            // Anonymous classes have an empty simple name, which yields plain "classifier_error".
            val kind = error.javaClass.simpleName.orEmpty()
                .replace(Regex("[^A-Za-z0-9_]"), "").take(40)
            return if (kind.isEmpty()) "classifier_error" else "classifier_error.$kind"
        }

        /** The normalized label form (lowercase snake_case). */
        fun labelName(raw: String): String =
            raw.lowercase(Locale.ROOT)
                .replace(Regex("[^a-z0-9]+"), "_")
                .trim('_')
                .take(48)
    }

    /** Set once the model cannot be trusted; classification stops thereafter. */
    override var failure: String? = null
        private set

    private val names = labels.map(::labelName)
    /**
     * Tracked labels the model lacks are left out, and a duplicated label maps to its first index.
     */
    private val tracked: Map<String, Int> = SleepSoundClassifier.TRACKED
        .filter { names.indexOf(it) >= 0 }
        .associateWith { names.indexOf(it) }

    /**
     * At least one sample, so a tiny rate still gives a usable chunk.
     */
    private val chunkSamples = max(1, (rate * WINDOW_SECONDS).roundToInt())
    private val chunk = FloatArray(chunkSamples)
    private var filled = 0
    private var chunkStart = 0L
    private val resampled = FloatArray(WINDOW_SAMPLES)
    private val patch = FloatArray(PATCH_SAMPLES)

    override fun analyze(samples: FloatArray, count: Int, framePosition: Long): List<SoundWindow> {
        if (failure != null) return emptyList()
        val out = ArrayList<SoundWindow>(1)
        var read = 0
        val length = minOf(count, samples.size)
        while (read < length) {
            // Records the frame of the chunk's first sample, so a window filled across several
            // calls keeps the position from the earliest call.
            if (filled == 0) chunkStart = framePosition + read
            val copy = minOf(length - read, chunkSamples - filled)
            samples.copyInto(chunk, filled, read, read + copy)
            filled += copy
            read += copy
            if (filled == chunkSamples) {
                filled = 0
                val window = classify()
                if (window != null) out += window
                // After a failure, the rest of this call's samples are dropped, but windows
                // finished earlier in the call are still returned.
                if (failure != null) break
            }
        }
        return out
    }

    override fun finish(): List<SoundWindow> {
        // A trailing partial window is too short for 0.975 s patches; drop it.
        filled = 0
        return emptyList()
    }

    private fun classify(): SoundWindow? {
        val ratio = rate / TARGET_RATE
        for (i in 0 until WINDOW_SAMPLES) {
            val pos = i * ratio
            // Linear interpolation; at 44100 Hz the ratio is 2.75625, so i=1 gives index 2 and
            // fraction 0.75625. The clamps keep the final positions inside the chunk when the
            // rounded chunk length falls short.
            val index = pos.toInt().coerceAtMost(chunkSamples - 1)
            val next = (index + 1).coerceAtMost(chunkSamples - 1)
            val fraction = (pos - index).toFloat()
            resampled[i] = chunk[index] + (chunk[next] - chunk[index]) * fraction
        }

        var sums: DoubleArray? = null
        for (p in 0 until PATCHES) {
            resampled.copyInto(patch, 0, p * PATCH_SAMPLES, p * PATCH_SAMPLES + PATCH_SAMPLES)
            val scores = try {
                infer(patch)
            } catch (error: Throwable) {
                failure = failureReason(error)
                return null
            }
            if (scores.size != names.size) {
                failure = "classifier_shape"
                return null
            }
            val acc = sums ?: DoubleArray(scores.size).also { sums = it }
            for (i in scores.indices) {
                val v = scores[i]
                // A single non-finite score would poison the means and make the
                // window's argmax depend on NaN ordering. Contribute 0 instead so
                // the window still counts and stays finite; >1 is clamped to 1.
                acc[i] += if (v.isFinite()) v.coerceIn(0f, 1f).toDouble() else 0.0
            }
        }
        val scores = sums ?: return null

        for (i in scores.indices) scores[i] /= PATCHES
        // Ties keep the lowest index. With no labels, the top label is null.
        var best = 0
        for (i in scores.indices) {
            if (scores[i] > scores[best]) best = i
        }
        return SoundWindow(
            chunkStart,
            chunkSamples.toLong(),
            tracked.mapValues { scores[it.value] },
            names.getOrNull(best),
        )
    }
}
