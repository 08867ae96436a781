/*
 * Stand-in for the device microphone behind android.media.AudioRecord (Robolectric's own AudioRecord
 * returns no samples unless a source feeds it). It reports mono 16-bit and float PCM as supported,
 * and a started recording reads the PCM that the run plays into the microphone with [deliver]: a
 * read blocks until samples arrive or the recording stops, as a real microphone waits for sound.
 */
package app.torsarix.device

import android.media.AudioFormat
import android.media.AudioRecord
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(AudioRecord::class)
class ShadowMicrophone {
  @RealObject private lateinit var record: AudioRecord

  @Implementation
  protected fun native_start(syncEvent: Int, sessionId: Int): Int {
    synchronized(lock) { listening = record }
    return AudioRecord.SUCCESS
  }

  @Implementation
  protected fun native_stop() {
    synchronized(lock) { lock.notifyAll() }
  }

  @Implementation
  protected fun native_read_in_float_array(audioData: FloatArray, offsetInFloats: Int, sizeInFloats: Int, isBlocking: Boolean): Int =
    read(sizeInFloats) { from, count -> System.arraycopy(sound, from, audioData, offsetInFloats, count) }

  @Implementation
  protected fun native_read_in_short_array(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int =
    read(sizeInShorts) { from, count ->
      for (index in 0 until count) {
        audioData[offsetInShorts + index] = (sound[from + index].coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort()
      }
    }

  /** Waits for undelivered sound while this recording runs; 0 once it has stopped. */
  private fun read(size: Int, copy: (Int, Int) -> Unit): Int = synchronized(lock) {
    while (position >= sound.size) {
      if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) return 0
      waiting = true
      lock.notifyAll()
      lock.wait(20)
    }
    waiting = false
    val count = minOf(size, sound.size - position)
    copy(position, count)
    position += count
    count
  }

  companion object {
    private val lock = Object()
    private var listening: AudioRecord? = null
    private var sound = FloatArray(0)
    private var position = 0
    private var waiting = false

    @JvmStatic
    @Implementation
    protected fun native_get_min_buff_size(sampleRateInHz: Int, channelCount: Int, audioFormat: Int): Int {
      val bytes = when (audioFormat) {
        AudioFormat.ENCODING_PCM_16BIT -> 2
        AudioFormat.ENCODING_PCM_FLOAT -> 4
        else -> return AudioRecord.ERROR_BAD_VALUE
      }
      if (sampleRateInHz !in 8_000..48_000 || channelCount != 1) return AudioRecord.ERROR_BAD_VALUE
      // 20 ms of frames.
      return sampleRateInHz / 50 * bytes
    }

    /** Sample rate of the recording that listens now, or null when none does. */
    val sampleRate: Int?
      get() = synchronized(lock) { listening?.takeIf(::isRecording)?.sampleRate }

    /**
     * Hands [samples] (mono, in [-1, 1), at [sampleRate]) to the listening recording and waits until it
     * has read them all and asked for more, so whatever its reader does with them is done. False when
     * no recording listens or it stops first: that sound went unheard. Throws if the recording's
     * reader takes more than 10 s.
     */
    fun deliver(samples: FloatArray): Boolean = synchronized(lock) {
      val recording = listening?.takeIf(::isRecording) ?: return false
      sound = samples
      position = 0
      waiting = false
      lock.notifyAll()
      val deadline = System.nanoTime() + 10_000_000_000L
      while (position < sound.size || !waiting) {
        if (!isRecording(recording)) {
          sound = FloatArray(0)
          position = 0
          return false
        }
        check(System.nanoTime() < deadline) { "The microphone's reader did not read for 10 s" }
        lock.wait(20)
      }
      true
    }

    private fun isRecording(recording: AudioRecord) = recording.recordingState == AudioRecord.RECORDSTATE_RECORDING
  }
}
