/*
 * Stand-in for the device speaker behind android.media.AudioTrack's float writes (Robolectric 4.18.1
 * moves no data for write(float[], ...) and returns 0). The track takes the frames and plays them at
 * its sample rate on the device clock (SystemClock): a blocking write waits while the track's buffer
 * is full, so a writer is paced as on a device, and [catchUp] lets writers fill what the clock's last
 * advance drained. What was played is counted in [framesPlayed] and [loudest].
 */
package app.torsarix.device

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import kotlin.math.abs

@Implements(AudioTrack::class)
class ShadowSpeaker : ShadowAudioTrack() {
  @RealObject private lateinit var track: AudioTrack
  /** Device time, in microseconds, at which the frames written so far have all been played. */
  private var queuedUntilUs = 0L
  private var blockUs = 0L
  private var bufferUs = 0L

  @Implementation
  protected fun native_write_float(audioData: FloatArray, offsetInFloats: Int, sizeInFloats: Int, format: Int, isBlocking: Boolean): Int {
    val channels = maxOf(1, track.channelCount)
    val frames = sizeInFloats / channels
    synchronized(lock) {
      writers += this
      blockUs = frames * 1_000_000L / track.sampleRate
      bufferUs = maxOf(track.bufferSizeInFrames * 1_000_000L / track.sampleRate, blockUs)
      // Waits until the frames fit in the buffer; what is queued drains at the track's rate.
      while (!hasRoom()) {
        if (!isBlocking) return 0
        try {
          lock.wait(2)
        } catch (_: InterruptedException) {
          Thread.currentThread().interrupt()
          return 0
        }
      }
      queuedUntilUs = maxOf(queuedUntilUs, nowUs()) + blockUs
      var peak = 0f
      for (index in offsetInFloats until offsetInFloats + frames * channels) peak = maxOf(peak, abs(audioData[index]))
      framesPlayed += frames
      loudest = maxOf(loudest, peak)
      lock.notifyAll()
    }
    return frames * channels
  }

  @Implementation
  protected fun native_release() {
    synchronized(lock) { writers -= this }
  }

  private fun hasRoom() = maxOf(queuedUntilUs, nowUs()) - nowUs() + blockUs <= bufferUs

  companion object {
    private val lock = Object()
    private val writers = HashSet<ShadowSpeaker>()

    /** Frames all tracks have played since the start of the run. */
    @Volatile var framesPlayed = 0L
      private set
    /** Largest sample magnitude played since the start of the run. */
    @Volatile var loudest = 0f
      private set

    /** True while a track that has been written to plays. */
    val playing: Boolean
      get() = synchronized(lock) { writers.any { it.track.playState == AudioTrack.PLAYSTATE_PLAYING } }

    private fun nowUs() = SystemClock.elapsedRealtime() * 1_000L

    /**
     * After the device clock advanced: waits, at most 200 ms, until every playing track's writer has
     * filled its buffer again, as a device's writer keeps up with the time that passed.
     */
    fun catchUp() = synchronized(lock) {
      lock.notifyAll()
      val deadline = System.nanoTime() + 200_000_000L
      while (writers.any { it.track.playState == AudioTrack.PLAYSTATE_PLAYING && it.hasRoom() } && System.nanoTime() < deadline) {
        lock.wait(1)
      }
    }
  }
}
