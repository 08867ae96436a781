package app.torsarix.sleepengine

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max

/**
 * Boucle PCM mono en float, tenue entièrement en mémoire, pour le
 * mélange logiciel du soundscape.
 */
class SoundscapeLoop(
    /** Fréquence d'échantillonnage. */
    val sampleRate: Int,
    /** Mono, [-1 ; 1]. */
    val samples: FloatArray
) {
    /** Rééchantillonnage linéaire vers [rate], en bouclant sur le début. */
    fun resampled(rate: Int): SoundscapeLoop {
        if (rate == sampleRate) return this
        // The Long product avoids Int overflow, and the result is at least one sample. For
        // example, 44_100 samples going from 44_100 to 48_000 Hz gives 48_000.
        val outSize = max(1, (samples.size.toLong() * rate / sampleRate).toInt())
        val step = samples.size.toDouble() / outSize
        val out = FloatArray(outSize)
        for (i in 0 until outSize) {
            val pos = i * step
            val index = pos.toInt()
            val frac = (pos - index).toFloat()
            val a = samples[index % samples.size]
            // The neighbour of the last sample wraps to the first, so the resampled loop joins
            // seamlessly.
            val b = samples[(index + 1) % samples.size]
            out[i] = a * (1 - frac) + b * frac
        }
        return SoundscapeLoop(rate, out)
    }

    companion object {
        /**
         * Décode un WAV : PCM 16 bits, 1 à 8 canaux mixés en mono, 8 à
         * 96 kHz. Un fichier hors format lève. Les chunks inconnus sont
         * sautés ; le premier chunk `data` est décodé avec le dernier
         * `fmt ` lu avant lui.
         */
        fun decodeWav(bytes: ByteArray): SoundscapeLoop {
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            require(bytes.size >= 12 &&
                String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" &&
                String(bytes, 8, 4, Charsets.US_ASCII) == "WAVE"
            ) { "SOUNDSCAPE_NOT_WAV" }
            var pos = 12
            var format = 0
            var channels = 0
            var bits = 0
            var rate = 0
            while (true) {
                val body = pos + 8
                require(body <= bytes.size) { "SOUNDSCAPE_NO_DATA" }
                val id = String(bytes, pos, 4, Charsets.US_ASCII)
                val size = buffer.getInt(pos + 4)
                // Sizes of 2^31 or more read as negative and are rejected; the size is compared
                // with the bytes left, so a size near 2^31 cannot overflow the sum.
                require(size >= 0 && size <= bytes.size - body) { "SOUNDSCAPE_TRUNCATED" }
                when (id) {
                    "fmt " -> {
                        // Standard fmt layout: format tag, then channels, sample rate and, at
                        // body+14, bits per sample.
                        format = buffer.getShort(body).toInt() and 0xffff
                        channels = buffer.getShort(pos + 10).toInt()
                        rate = buffer.getInt(pos + 12)
                        bits = buffer.getShort(pos + 22).toInt()
                    }
                    "data" -> {
                        // A data chunk before any fmt chunk fails here, since format is still 0.
                        require(format == 1 && bits == 16 && channels in 1..8 && rate in 8000..96000) { "SOUNDSCAPE_FORMAT" }
                        // A trailing partial frame is dropped. For example, 10 bytes in stereo
                        // gives 2 frames.
                        val frames = size / (channels * 2)
                        require(frames > 0) { "SOUNDSCAPE_EMPTY" }
                        val samples = FloatArray(frames) { frame ->
                            var sum = 0f
                            for (channel in 0 until channels) {
                                // Samples are interleaved. Dividing by 32768 maps -32768..32767 to
                                // [-1, 1).
                                sum += buffer.getShort((frame * channels + channel) * 2 + body) / 32768f
                            }
                            // Averaging the channels keeps the mono mix within range.
                            sum / channels
                        }
                        return SoundscapeLoop(rate, samples)
                    }
                }
                // Odd-sized chunks carry one pad byte, which is skipped.
                pos = body + size + (size and 1)
            }
        }
    }
}
