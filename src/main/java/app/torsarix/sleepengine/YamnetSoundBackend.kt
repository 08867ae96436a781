package app.torsarix.sleepengine

import android.content.Context
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.Interpreter

/**
 * YAMNet as the on-device sound classification backend.
 *
 * Loads `yamnet.tflite` and `yamnet_labels.txt` (one label per line) from `assets/`. If either
 * cannot be read, or the model's input/output shapes do not match the labels, loading is marked
 * as failed and no window classifier is produced.
 */
class YamnetSoundBackend private constructor(private val context: Context) {

    private var interpreter: Interpreter? = null
    private var labels: List<String> = emptyList()
    private var output: Array<FloatArray> = emptyArray()

    private var loadFailed = false

    private fun backend(rate: Double): SoundWindowClassifying? {
        // The model loads on first use. Later calls reuse the stored interpreter.
        val interp = interpreter ?: load()
        interp ?: return null
        // Every classifier made here shares one interpreter and one output array. The copy keeps
        // returned scores from being overwritten by the next run.
        return YamnetWindows(rate, labels) { patch ->
            interp.run(patch, output)
            output[0].copyOf()
        }
    }

    private fun load(): Interpreter? {
        // A load failure is permanent: later requests return null without retrying.
        if (loadFailed) return null
        return try {
            val model = context.assets.open(MODEL_ASSET).use { it.readBytes() }
            // The interpreter takes a direct, native-order buffer. Rewinding after put moves the
            // position back to 0, so the model is read from its start.
            val buffer = ByteBuffer.allocateDirect(model.size).order(ByteOrder.nativeOrder())
            buffer.put(model)
            (buffer as Buffer).rewind()
            // Blank lines are dropped so the label count can match the model's class count.
            val labels = context.assets.open(LABEL_ASSET).bufferedReader().use { it.readLines() }.filter { it.isNotBlank() }

            val interp = Interpreter(buffer, Interpreter.Options().setNumThreads(1))
            // Provision exact I/O rather than guessing: one 15,600-sample waveform in, one score per label out.
            val inputShape = interp.getInputTensor(0).shape()
            val outputShape = interp.getOutputTensor(0).shape()
            val waveform = inputShape.contentEquals(intArrayOf(YamnetWindows.PATCH_SAMPLES))
            val classes = outputShape.lastOrNull()
            if (!waveform || classes != labels.size) {
                // Closing before returning keeps the rejected interpreter from leaking.
                interp.close()
                loadFailed = true
                return null
            }
            // State is stored only after the shapes check out, so a rejected model leaves
            // interpreter null.
            this.labels = labels
            output = arrayOf(FloatArray(labels.size))
            interpreter = interp
            interp
        } catch (_: Throwable) {
            loadFailed = true
            null
        }
    }

    /**
     * loadFailed is left unchanged, so a request after close loads the model again.
     */
    private fun close() {
        try { interpreter?.close() } catch (_: Throwable) {}
        interpreter = null
    }

    companion object {
        private const val MODEL_ASSET = "yamnet.tflite"
        private const val LABEL_ASSET = "yamnet_labels.txt"

        /**
         * The sound classifier for this build, backed by YAMNet. The model is loaded lazily when a
         * window classifier is first requested; [close] releases the interpreter on teardown.
         */
        fun classifier(context: Context): SleepSoundClassifier {
            // Keeping the application context avoids holding on to a shorter-lived context.
            val applicationContext = context.applicationContext
            val yamnet = YamnetSoundBackend(applicationContext)
            return SleepSoundClassifier(
                backendName = "yamnet-v1",
                backendFactory = { rate -> yamnet.backend(rate) },
                onClose = { yamnet.close() }
            )
        }
    }
}
