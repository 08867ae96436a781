/*
 * Checks SleepSoundClassifier with a scoring function standing in for the model, so the samples
 * fed in decide each window's label. Labelled windows must merge into talk and cough events, reach
 * the awake and snoring listeners, and be counted in the summary. Synthetic snoring run through
 * SleepShadowAnalysis must let the V2 snore rule set the onset. A missing model or wrong-length
 * scores must name their fallbacks.
 */
package app.torsarix.sleepengine

import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SleepSoundClassifierTest {
    private val labels = listOf("Speech", "Cough", "Snoring", "Music", "Silence")

    /** YAMNet's windows with [score] standing in for the model. */
    private fun classifier(score: (FloatArray) -> FloatArray) =
        SleepSoundClassifier("test", { rate -> YamnetWindows(rate, labels, score) }, {})

    /**
     * Scores 0.5 at the heard label and zero elsewhere; a null index gives all zeros, so no label
     * is heard.
     */
    private fun heard(index: Int?) = FloatArray(labels.size).also { if (index != null) it[index] = 0.5f }

    @Test
    fun `windows become merged talk and cough events while media and snoring go to the listeners`() {
        // A patch's level names the one label heard in it.
        val sounds = classifier { heard((it[0] * 10).roundToInt()) }
        val awake = mutableListOf<Pair<Long, Long>>()
        val snoring = mutableListOf<Pair<Long, Long>>()
        sounds.onAwakeSound { start, end -> awake += start to end }
        sounds.onSnoringSound { start, end -> snoring += start to end }
        sounds.reset(1_000.0)
        // Speech, speech, cough, music, snoring, silence, cough: 3 s windows fed as 1 s chunks.
        listOf(0, 0, 1, 3, 2, 4, 1).flatMap { label -> List(3) { label } }.forEachIndexed { k, label ->
            sounds.ingest(FloatArray(1_000) { label / 10f }, 1_000, 101_000L + k * 1_000, 0.0)
        }
        // The two speech windows merge into one 6 s event. It starts at 100_000 while the first
        // chunk's time is 101_000, so each ingest time marks the end of its chunk.
        val talk = SleepSoundClassifier.SoundEvent("talk", 100_000, 106_000, 0.5)
        val cough = SleepSoundClassifier.SoundEvent("cough", 106_000, 109_000, 0.5)
        val lastCough = SleepSoundClassifier.SoundEvent("cough", 118_000, 121_000, 0.5)
        // Music and snoring windows give no events, and silence gives nothing at all. The last
        // cough is still open, so it is not yet among the closed events.
        assertEquals(listOf(talk, cough), sounds.takeClosedSoundEvents())
        // Taking empties the closed events, so a second take returns nothing.
        assertEquals(emptyList<Any>(), sounds.takeClosedSoundEvents())
        assertEquals(listOf(109_000L to 112_000L), awake)
        assertEquals(listOf(112_000L to 115_000L), snoring)
        sounds.release()
        // Releasing closes the open cough, and the snapshot still holds the events already taken.
        assertEquals(listOf(talk, cough, lastCough), sounds.soundEventSnapshot().first)
        assertEquals(mapOf("talk" to 1, "cough" to 2), sounds.summary(emptyList())["eventCounts"])
    }

    /** Two minutes of 150 Hz snores, one second in four, over a quiet room, through the shadow. */
    private fun snoringNight(score: (FloatArray) -> FloatArray): SleepShadowAnalysis.PrimaryNight? {
        var now = 0L
        val noise = Random(1)
        val shadow = SleepShadowAnalysis(SleepAnalyzerV2 { now }, classifier(score), uptimeMs = { 0L })
        shadow.reset(16_000.0)
        // Each second moves the analyzer's clock on by 1000 ms before its samples go in.
        repeat(120) { second ->
            now += 1_000
            val samples = FloatArray(16_000) { i ->
                if (second % 4 == 0) 0.3f * sin(2 * PI * 150 * i / 16_000).toFloat()
                else (noise.nextFloat() - 0.5f) * 0.002f
            }
            shadow.ingest(samples, samples.size)
        }
        return shadow.primaryNight(0, now)
    }

    @Test
    fun `snoring heard by the classifier lets the V2 snore rule set the onset`() {
        val snoring = labels.indexOf("Snoring")
        // Only the tone seconds, peaking at 0.3, pass the 0.1 threshold; the noise stays within
        // 0.001.
        val night = snoringNight { patch -> heard(snoring.takeIf { patch.any { abs(it) > 0.1f } }) }
        assertEquals("snore", night?.night?.snapshot?.onsetRule)
        assertNull(night?.fallback)
        // The same snores unheard by the classifier leave the rule without its L2 evidence.
        assertEquals("no_onset", snoringNight { heard(null) }?.fallback)
    }

    @Test
    fun `a missing model or a wrong score shape names the l2 fallback`() {
        val context = RuntimeEnvironment.getApplication()
        val yamnet = SleepShadowAnalysis.forNight({ 0L }) { YamnetSoundBackend.classifier(context) }!!
        yamnet.reset(16_000.0)
        assertEquals("l2_backend_unavailable", yamnet.primaryNight(0, 1_000)?.fallback)

        // Returns one score more than there are labels.
        val shaped = classifier { FloatArray(labels.size + 1) }
        val shadow = SleepShadowAnalysis(SleepAnalyzerV2 { 0L }, shaped, uptimeMs = { 0L })
        shadow.reset(8_000.0)
        // 24_000 samples at 8 kHz make one 3 s window.
        shadow.ingest(FloatArray(24_000), 24_000)
        assertEquals("l2_classifier_shape", shadow.primaryNight(0, 3_000)?.fallback)
        assertEquals("classifier_shape", shaped.summary(emptyList())["reason"])
    }
}
