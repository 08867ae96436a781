/*
 * Captures mono microphone audio on its own thread and passes each block of samples to onSamples.
 * start tries recorder configurations in order until one records, reports its sample rate through
 * onReady, and on API 29 and above watches for the system silencing this recorder. stop clears
 * running and record so the read loop exits, and that loop releases its recorder. The record field
 * marks the live recorder: the read loop, the silence callback and the liveness lambda given to
 * onSamples each compare against it.
 */
package app.torsarix.sleepengine

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper

class MicrophoneCapture(
  private val context: Context,
  private val onSamples: (FloatArray, Int, Int, Boolean, () -> Boolean) -> Unit,
  private val onReady: (Int) -> Unit,
  private val onFailure: () -> Unit,
  private val onSilencedChanged: (Boolean) -> Unit
) {
  private data class Config(val sampleRate: Int, val encoding: Int)

  private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  @Volatile private var record: AudioRecord? = null
  @Volatile private var running = false
  @Volatile private var silenced = false
  private var thread: Thread? = null
  private var config: Config? = null
  private var recordingCallback: Any? = null

  /**
   * Returns true once a recorder is recording and its read thread has started, and false if no
   * candidate works or an earlier thread is still alive.
   */
  fun start(): Boolean {
    stop()
    // stop may skip the join or time out after one second, so the old thread can still be running;
    // a second one is refused.
    if (thread?.isAlive == true) return false
    // Last working config first, then each rate with float PCM before 16-bit PCM.
    val candidates = buildList {
      // The configuration from the last successful start goes first and distinct() drops its later
      // duplicate, so 44,100 Hz float gives six entries, not seven.
      config?.let(::add)
      for (sampleRate in intArrayOf(48_000, 44_100, 16_000)) {
        add(Config(sampleRate, AudioFormat.ENCODING_PCM_FLOAT))
        add(Config(sampleRate, AudioFormat.ENCODING_PCM_16BIT))
      }
    }.distinct()

    for (candidate in candidates) {
      val opened = open(candidate) ?: continue
      try { opened.startRecording() } catch (_: Exception) { opened.release(); continue }
      if (opened.recordingState != AudioRecord.RECORDSTATE_RECORDING) { opened.release(); continue }
      config = candidate
      record = opened
      // If onReady throws, this candidate is dropped and the loop tries the next one.
      try { onReady(candidate.sampleRate) } catch (_: Exception) {
        record = null
        runCatching { opened.stop() }
        opened.release()
        continue
      }
      // Must be set before the thread starts, because readLoop exits at once while running is
      // false.
      running = true
      try {
        registerSilenceCallback(opened)
        thread = Thread({ readLoop(opened, candidate.encoding) }, "torsarix-sleep-capture").also { it.start() }
        return true
      } catch (_: Exception) {
        running = false
        record = null
        runCatching { unregisterSilenceCallback() }
        runCatching { opened.stop() }
        runCatching { opened.release() }
      }
    }
    return false
  }

  /**
   * running and record are cleared first so that the read loop and the callback treat the recorder
   * as stale, and stopping the recorder unblocks a pending read.
   */
  fun stop() {
    running = false
    runCatching { unregisterSilenceCallback() }
    val current = record
    record = null
    if (current != null) try { current.stop() } catch (_: Exception) {}
    val currentThread = thread
    // The join is skipped on the capture thread itself and on the main thread.
    if (currentThread != null && currentThread !== Thread.currentThread() && Looper.myLooper() != Looper.getMainLooper()) currentThread.join(1_000)
    // With no read thread there is no finally block to release the recorder, so it is released
    // here.
    if (currentThread == null) runCatching { current?.release() }
    silenced = false
  }

  fun isRunning() = running && thread?.isAlive == true
  fun isListening() = isRunning() && !silenced
  /**
   * This is 0 before the first successful start and keeps the last rate after stop.
   */
  val sampleRate get() = config?.sampleRate ?: 0

  private fun open(config: Config): AudioRecord? {
    val minimum = AudioRecord.getMinBufferSize(config.sampleRate, AudioFormat.CHANNEL_IN_MONO, config.encoding)
    if (minimum <= 0) return null
    val bytesPerSample = if (config.encoding == AudioFormat.ENCODING_PCM_FLOAT) 4 else 2
    // The buffer holds at least four reads: 4096 × 4 × 4 = 65,536 bytes for float or 32,768 for
    // 16-bit, unless the minimum is larger.
    val bufferSize = maxOf(minimum, READ_FRAMES * bytesPerSample * 4)
    return try {
      val created = AudioRecord(audioSource(), config.sampleRate, AudioFormat.CHANNEL_IN_MONO, config.encoding, bufferSize)
      if (created.state == AudioRecord.STATE_INITIALIZED) created else { created.release(); null }
    } catch (_: Exception) { null }
  }

  private fun audioSource() =
    if (audioManager.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true") {
      MediaRecorder.AudioSource.UNPROCESSED
    } else {
      MediaRecorder.AudioSource.VOICE_RECOGNITION
    }

  private fun readLoop(recorder: AudioRecord, encoding: Int) {
    val floats = FloatArray(READ_FRAMES)
    val shorts = if (encoding == AudioFormat.ENCODING_PCM_16BIT) ShortArray(READ_FRAMES) else null
    val openedRate = recorder.sampleRate
    try {
      // The loop ends when stop clears running or when start installs another recorder.
      while (running && record === recorder) {
        val read = if (shorts != null) {
          val count = recorder.read(shorts, 0, shorts.size)
          // Scaling by 1/32768 maps -32768 to -1.0 and 32767 to about 0.99997; maxOf skips
          // conversion when read returns an error code.
          for (index in 0 until maxOf(0, count)) floats[index] = shorts[index] / 32768f
          count
        } else {
          recorder.read(floats, 0, floats.size, AudioRecord.READ_BLOCKING)
        }
        // Checked again after the blocking read, so samples read after stop are dropped.
        if (!running || record !== recorder) return
        // floats is reused, so the next read overwrites it; the lambda lets the consumer check
        // whether this capture is still live.
        if (read > 0) onSamples(floats, read, openedRate, silenced) { running && record === recorder }
        else if (read < 0) throw IllegalStateException("Microphone read failed")
        else Thread.sleep(10)
      }
    } catch (_: Exception) {
      // onFailure fires only for the live recorder, so errors caused by stop stay silent.
      if (running && record === recorder) {
        running = false
        onFailure()
      }
    } finally {
      // The read loop owns the release of its recorder.
      runCatching { recorder.release() }
    }
  }

  private fun registerSilenceCallback(recorder: AudioRecord) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
    val session = recorder.audioSessionId
    val callback = object : AudioManager.AudioRecordingCallback() {
      override fun onRecordingConfigChanged(configs: List<AudioRecordingConfiguration>) {
        if (record !== recorder) return
        val current = configs.firstOrNull { it.clientAudioSessionId == session } ?: return
        // onSilencedChanged fires only when the value changes; the callback runs on the main
        // looper, which is why silenced is volatile.
        if (current.isClientSilenced != silenced) {
          silenced = current.isClientSilenced
          onSilencedChanged(silenced)
        }
      }
    }
    audioManager.registerAudioRecordingCallback(callback, Handler(Looper.getMainLooper()))
    recordingCallback = callback
  }

  private fun unregisterSilenceCallback() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
    (recordingCallback as? AudioManager.AudioRecordingCallback)?.let(audioManager::unregisterAudioRecordingCallback)
    recordingCallback = null
  }

  companion object {
    private const val READ_FRAMES = 4096
  }
}
