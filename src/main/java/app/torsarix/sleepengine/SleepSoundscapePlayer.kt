package app.torsarix.sleepengine

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * Native soundscape playback: decode the plan's loops, mix them, and stream
 * the mix to `AudioTrack` on a dedicated thread.
 */
class SleepSoundscapePlayer(
  private val context: Context,
  private val clock: () -> Long = SystemClock::elapsedRealtime,
) {
  /** Records audible and silent stretches of playback. */
  val log = SoundscapeLog()

  private val main = Handler(Looper.getMainLooper())

  private var current: Playback? = null

  /** Invoked on the playback thread after the timeline ends naturally. */
  @Volatile
  var onFinished: (() -> Unit)? = null

  val isActive: Boolean @Synchronized get() = current?.running == true

  /** Current playback state; null when nothing is live. */
  @Synchronized
  fun state(): Map<String, Any?>? = current
    ?.takeIf { it.running }
    ?.let {
      mapOf(
        "elapsedMs" to max(0L, clock() - it.originMs).toInt(),
        "durationMs" to it.plan.durationMs.toInt(),
        "suspended" to it.suspended,
        "tag" to it.tag,
      )
    }

  /**
   * Replaces any live playback and starts fresh at [offsetMs]. Throws for a
   * finished timeline or a missing asset; nothing is live on either path.
   */
  @Synchronized
  fun start(
    plan: SoundscapePlan,
    offsetMs: Long,
    tag: String?,
    sessionNowMs: () -> Long,
  ) {
    // Stopping first means a rejected plan below leaves nothing live, and the old playback is
    // logged silent before the new one starts.
    stop()

    if (offsetMs < 0 || offsetMs >= plan.durationMs) {
      throw IllegalArgumentException("SOUNDSCAPE_FINISHED")
    }

    // Every file is read and decoded before anything plays, so one missing asset aborts the whole
    // start.
    val loops = plan.uris.associateWith { uri ->
      val file = SoundscapePlan.fileFor(uri)?.takeIf(File::isFile)
        ?: throw IllegalArgumentException("SOUNDSCAPE_MISSING")
      SoundscapeLoop.decodeWav(file.readBytes())
    }

    // One playback rate for the whole mix (the first loop's), every loop
    // resampled once up front.
    val rate = loops.values.first().sampleRate
    val mixer = SoundscapeMixer(loops.mapValues { (_, loop) -> loop.resampled(rate) })
    val playback = Playback(
      plan = plan,
      originMs = clock() - offsetMs,
      tag = tag,
      nowMs = sessionNowMs,
      mixer = mixer,
      rate = rate,
    )
    // Set before the thread starts, so its first mark() and stopIf() calls see it as current.
    current = playback
    playback.start()
    Log.i(
      TAG,
      "started ${plan.uris.size} loops, ${plan.durationMs / 60_000} min, " +
        "${offsetMs / 1000} s in",
    )
  }

  @Synchronized
  fun stop() {
    val playback = current ?: return
    // Cleared before finish(), so the old thread's later mark() and stopIf() calls become no-ops.
    current = null
    playback.finish()
    log.mark(audible = false, atMs = playback.nowMs())
  }

  @Synchronized
  fun reset() {
    stop()
    log.reset()
  }

  @Synchronized
  private fun mark(playback: Playback, audible: Boolean) {
    // Only the current playback writes to the log, so a thread still winding down after stop()
    // cannot append.
    if (current === playback) log.mark(audible, playback.nowMs())
  }

  @Synchronized
  private fun stopIf(playback: Playback): Boolean {
    // Returns false when someone else already stopped it, so onFinished fires only for a timeline
    // that truly ran out.
    if (current !== playback) return false
    stop()
    return true
  }

  private inner class Playback(
    val plan: SoundscapePlan,
    val originMs: Long,
    val tag: String?,
    val nowMs: () -> Long,
    private val mixer: SoundscapeMixer,
    private val rate: Int,
  ) : Thread("torsarix-soundscape") {
    @Volatile var running = true
    @Volatile var suspended = false
    /**
     * Set at construction, so the first blocks fade in from silence over FADE_IN_MS.
     */
    @Volatile private var fadeInFromMs = clock()

    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
      .setAudioAttributes(ATTRIBUTES)
      .setWillPauseWhenDucked(true)
      .setAcceptsDelayedFocusGain(true)
      .setOnAudioFocusChangeListener(
        { change ->
          when (change) {
            AudioManager.AUDIOFOCUS_LOSS -> {
              // Permanent loss: stop playback.
              Log.i(TAG, "audio focus lost; stopping")
              // The listener runs on the main looper; stopIf() synchronizes with the player.
              stopIf(this@Playback)
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
              if (suspended) {
                // Focus is back after a transient loss: fade back in, like
                // a fresh start.
                suspended = false
                // The fade starts over from the moment focus returns.
                fadeInFromMs = clock()
              }
            }
            else -> {
              // Transient losses and ducks pause output instead of ducking.
              suspended = true
            }
          }
        },
        main,
      )
      .build()

    fun finish() {
      running = false
      interrupt()
    }

    override fun run() {
      var track: AudioTrack? = null
      val block = FloatArray(BLOCK_FRAMES)
      try {
        val requested = audio.requestAudioFocus(focus)
        // A refusal (during a call, for example) brings no later callback, so playback stops.
        if (requested == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
          Log.w(TAG, "audio focus refused; stopping")
          stopIf(this)
          return
        }
        // A delayed grant lands here; output waits until the listener reports AUDIOFOCUS_GAIN.
        if (requested != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) suspended = true

        val minBytes = AudioTrack.getMinBufferSize(
          rate,
          AudioFormat.CHANNEL_OUT_MONO,
          AudioFormat.ENCODING_PCM_FLOAT,
        )
        track = AudioTrack.Builder()
          .setAudioAttributes(ATTRIBUTES)
          .setAudioFormat(
            AudioFormat.Builder()
              .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
              .setSampleRate(rate)
              .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
              .build(),
          )
          .setTransferMode(AudioTrack.MODE_STREAM)
          .setBufferSizeInBytes(max(minBytes, BLOCK_FRAMES * 4 * 4))
          .build()

        while (running) {
          if (suspended) {
            if (track.playState == AudioTrack.PLAYSTATE_PLAYING) track.pause()
            // Repeated every poll while suspended, so the log keeps recording silence.
            mark(this, false)
            sleepQuietly(SUSPENDED_POLL_MS)
            continue
          }
          val elapsedMs = clock() - originMs
          val volumes = plan.volumesAt(elapsedMs)
          if (volumes == null) {
            Log.i(TAG, "timeline finished")
            if (stopIf(this)) onFinished?.invoke()
            break
          }
          // Example: 500 ms after fadeInFromMs, fade is 0.5 and every volume is halved.
          val fade = min(1f, (clock() - fadeInFromMs) / FADE_IN_MS)
          val effective = if (fade < 1f) {
            volumes.mapValues { (_, volume) -> volume * fade }
          } else {
            volumes
          }
          mixer.render(block, effective)
          if (track.playState != AudioTrack.PLAYSTATE_PLAYING) track.play()
          // Audibility uses the pre-fade volumes, so a fade-in already counts as audible.
          mark(this, volumes.values.any { it > 0f })

          // Blocking write paces the loop at the device rate.
          if (track.write(block, 0, BLOCK_FRAMES, AudioTrack.WRITE_BLOCKING) < 0) {
            Log.w(TAG, "track write failed; stopping")
            stopIf(this)
            break
          }
        }
      } catch (exception: Exception) {
        // Any failure stops playback.
        Log.w(TAG, "playback failed", exception)
        stopIf(this)
      } finally {
        // Teardown errors are swallowed so focus is still abandoned.
        runCatching {
          track?.let {
            it.pause()
            it.flush()
            it.release()
          }
        }
        // Abandoned on every exit, even when the request was not granted.
        audio.abandonAudioFocusRequest(focus)
      }
    }

    private fun sleepQuietly(ms: Long) {
      try {
        sleep(ms)
      } catch (_: InterruptedException) {
        // stop() interrupted us: the loop condition decides what happens next.
      }
    }
  }

  companion object {
    private const val TAG = "TorsarixSoundscape"
    /**
     * At 48000 Hz one block is about 21 ms of audio.
     */
    private const val BLOCK_FRAMES = 1024
    private const val FADE_IN_MS = 1_000f
    private const val SUSPENDED_POLL_MS = 250L

    // Media usage, music content.
    private val ATTRIBUTES: AudioAttributes = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_MEDIA)
      .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
      .build()
  }
}
