package app.torsarix.sleepengine

import android.content.Context
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.log10

/**
 * Keeps the last 30 s of audio of one session in a ring at 16 kHz and writes
 * WAV clips for the highest-ranked events of that session.
 */
internal class HighlightAudio(
  private val context: Context,
  private val sessionId: String,
) {
  /**
   * Names of this session's clips already on disk, so capture can delete them too. Empty if the
   * directory is missing.
   */
  private val saved = directory(context).listFiles()?.map { it.name }
    ?.filter { it.startsWith("${sessionId}_") }?.toHashSet() ?: hashSetOf()
  /**
   * 30 s at 16 kHz is 480,000 samples.
   */
  private val ring = ShortArray(30 * TARGET_RATE)
  private var cursor = 0
  private var count = 0
  private var phase = 0.0

  companion object {
    private const val TARGET_RATE = 16_000
    /**
     * 96,000 samples, or 6 s.
     */
    private const val FRAME_SIZE = 6 * TARGET_RATE
    /**
     * Ids can only name a file directly inside the clip directory: no path separators can match.
     */
    private val validId = Regex("^[A-Fa-f0-9-]{36}_[0-9]+_(snore|talk|cough|noise)\\.wav$")

    fun forSession(context: Context, sessionId: String, enabled: Boolean): HighlightAudio? =
      if (enabled) HighlightAudio(context, sessionId) else null

    fun file(context: Context, id: String): File? = id.takeIf { validId.matches(it) }
      ?.let { File(directory(context), it) }

    fun level(context: Context, id: String): Double? = runCatching {
      val file = file(context, id) ?: return@runCatching null
      // A valid clip is the fixed 44-byte header plus at most a full ring of samples.
      val size = file.length()
      // 46 bytes is the header plus one sample; the maximum is 44 + 960,000 bytes.
      if (!file.isFile || size < 46 || size > 44L + 30 * TARGET_RATE * 2) return@runCatching null
      val bytes = file.readBytes(); val data = 44
      // Accept only complete 16-bit samples.
      if ((bytes.size - data) % 2 != 0 || String(bytes, 0, 4) != "RIFF") return@runCatching null
      val samples = ByteBuffer.wrap(bytes, data, bytes.size - data).order(ByteOrder.LITTLE_ENDIAN)
      var sum = 0.0
      while (samples.remaining() >= 2) { val v = samples.short / 32768.0; sum += v * v }
      (10 * log10((sum / ((bytes.size - data) / 2)).coerceAtLeast(1e-12))).coerceIn(-96.0, 0.0)
    }.getOrNull()

    fun prune(context: Context, sessionIds: List<String>, activeId: String?) {
      val keep = (sessionIds.toSet() + listOfNotNull(activeId))
      directory(context).listFiles()?.forEach { file ->
        val owner = file.name.take(36)
        // The first 36 characters are the session id; a listed clip id or session id keeps the
        // file. Other files are deleted only after 24 h.
        if (owner !in keep && file.name !in keep && System.currentTimeMillis() - file.lastModified() > 24 * 60 * 60 * 1_000) file.delete()
      }
    }

    private fun directory(context: Context) = File(context.noBackupFilesDir, "torsarix-highlight-audio")
  }

  @Synchronized
  fun discardBufferedAudio() {
    cursor = 0
    count = 0
    phase = 0.0
  }

  @Synchronized
  // Resamples the incoming buffer to TARGET_RATE with a phase accumulator and stores
  // the result as 16-bit samples in the ring.
  fun ingest(samples: FloatArray, size: Int, sampleRate: Int) {
    if (sampleRate <= 0) return
    for (index in 0 until size) {
      // Example: at 48 kHz the phase gains 16,000 per input, so every third input sample is
      // stored.
      phase += TARGET_RATE
      while (phase >= sampleRate) {
        phase -= sampleRate
        // NaN and infinite samples are stored as silence.
        val clean = samples[index].takeIf { it.isFinite() }?.coerceIn(-1f, 1f) ?: 0f
        ring[cursor] = (clean * Short.MAX_VALUE).toInt().toShort()
        cursor = (cursor + 1) % ring.size
        // Once the ring is full, the oldest samples are overwritten and count stays at 480,000.
        count = minOf(ring.size, count + 1)
      }
    }
  }

  /**
   * Null unless the clip file exists.
   */
  fun clipId(event: SleepDetectedEvent): String? =
    "${sessionId}_${event.startedAtMs}_${event.kind}.wav".takeIf { file(context, it)?.isFile == true }

  @Synchronized
  fun capture(closedEvents: List<SleepDetectedEvent>, currentEvents: List<SleepDetectedEvent>, forceTail: Boolean = false) {
    val priority = mapOf("snore" to 4, "talk" to 4, "cough" to 3)
    fun score(event: SleepDetectedEvent) =
      priority.getOrDefault(event.kind, 0) * 1_000 + event.confidence * 100 + event.durationMs / 1_000.0
    fun ids(items: List<SleepDetectedEvent>) = items.map { "${sessionId}_${it.startedAtMs}_${it.kind}.wav" }
    val core = currentEvents
      .filter { it.kind in priority && it.confidence >= 0.4 && it.durationMs >= 200 }
      .sortedWith(compareByDescending<SleepDetectedEvent> { score(it) }.thenByDescending { it.startedAtMs })
    // A finalizing pass keeps only the top three; the best talk event is kept in any case.
    val retainedCore = if (forceTail) core.take(3) else core
    val keptIds = ids(retainedCore).toMutableSet()
    // The best talk event is kept even when it falls outside the top three.
    ids(core.filter { it.kind == "talk" }).firstOrNull()?.let(keptIds::add)
    // Clips of this session outside the kept set are deleted.
    (saved - keptIds).forEach { id -> file(context, id)?.delete() }; saved.retainAll(keptIds)
    // With nothing buffered, the deletions above still happen but no clip is written.
    if (count == 0) return
    closedEvents.filter { "${sessionId}_${it.startedAtMs}_${it.kind}.wav" in keptIds }
      .forEach { event ->
        val id = "${sessionId}_${event.startedAtMs}_${event.kind}.wav"
        val target = file(context, id) ?: return@forEach
        runCatching {
          directory(context).mkdirs()
          // A partial write never appears under a valid clip name. Each failure is swallowed, so
          // the other clips are still written.
          val tmp = File(target.path + ".tmp")
          try {
            tmp.writeBytes(wav(storedCount(event))); check(tmp.renameTo(target))
            saved.add(id)
          } finally { tmp.delete() }
        }
      }
  }

  private fun storedCount(event: SleepDetectedEvent): Int {
    val frames = if (event.kind == "snore" || event.kind == "talk" || event.kind == "cough") {
      // One to three 6 s frames, by duration: 14 s gives 2 frames, or 192,000 samples.
      minOf(3, maxOf(1, event.durationMs / 6_000))
    } else 1
    val target = minOf(count, frames * FRAME_SIZE)
    val aligned = target / FRAME_SIZE * FRAME_SIZE
    // Rounded down to whole frames. Below one full frame, whatever is buffered is used.
    return if (aligned > 0) aligned else target
  }

  private fun wav(samples: Int): ByteArray {
    val data = samples * 2
    val out = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
    out.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
    // PCM, mono, 16 kHz, 32,000 bytes/s, block align 2, 16-bit.
    out.putShort(1).putShort(1).putInt(TARGET_RATE).putInt(TARGET_RATE * 2).putShort(2).putShort(16)
    out.put("data".toByteArray()).putInt(data)
    // Copy the most recent `samples` samples out of the ring, oldest first.
    val start = (cursor - samples + ring.size) % ring.size
    repeat(samples) { out.putShort(ring[(start + it) % ring.size]) }
    return out.array()
  }
}
