/*
 * Device-side helpers for the example and the tests: plays sound into the stand-in microphone
 * (app.torsarix.device.ShadowMicrophone) while the device clock (SystemClock) advances, so a night
 * of minutes to hours passes as it would on a device; waits for the speaker to play; reads back the
 * media store's published movies.
 */
package app.torsarix.testing

import android.os.Looper
import android.provider.MediaStore
import app.torsarix.device.ShadowMicrophone
import app.torsarix.device.ShadowSpeaker
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Random
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A sound: the sample, in [-1, 1), at a time in seconds from its start. */
typealias Sound = (Double) -> Float

/** Sounds of a synthetic night. Each call makes a new one with its own noise. */
object NightSounds {
  /** Faint room noise, RMS about 0.001. */
  fun quiet(): Sound = noise(0.0017f)

  /**
   * Snoring: a 110 Hz buzz rising and falling over 1.4 s of every 3.6 s breath, peak amplitude 0.3,
   * over the room noise.
   */
  fun snoring(): Sound {
    val room = noise(0.0017f)
    return { t ->
      val breath = t % 3.6
      val envelope = if (breath < 1.4) sin(PI * breath / 1.4) else 0.0
      (0.3 * envelope * (sin(2 * PI * 110 * t) + 0.4 * sin(2 * PI * 220 * t)) / 1.4).toFloat() + room(t)
    }
  }

  private fun noise(amplitude: Float): Sound {
    val random = Random(7)
    return { (random.nextFloat() * 2 - 1) * amplitude }
  }
}

/**
 * Plays [seconds] of [sound] into the microphone one block of 4096 frames at a time: the device
 * clock advances by the block's length (running the main looper's work that falls due, and letting
 * the speaker's writers catch up), then the recording that listens gets the block at its sample rate
 * and has handled it before the next one.
 * With no recording listening, time passes and the sound goes unheard. Returns the frames heard.
 */
fun playIntoMicrophone(seconds: Double, sound: Sound): Long {
  val main = shadowOf(Looper.getMainLooper())
  var played = 0.0
  var advancedMs = 0L
  var heard = 0L
  while (true) {
    val rate = ShadowMicrophone.sampleRate ?: 48_000
    val frames = minOf(BLOCK_FRAMES.toLong(), Math.round((seconds - played) * rate)).toInt()
    if (frames <= 0) return heard
    val from = played
    val block = FloatArray(frames) { sound(from + it.toDouble() / rate) }
    played += frames.toDouble() / rate
    main.idleFor(Duration.ofMillis(Math.round(played * 1_000) - advancedMs))
    advancedMs = Math.round(played * 1_000)
    ShadowSpeaker.catchUp()
    if (ShadowMicrophone.deliver(block)) heard += frames
  }
}

/**
 * Waits, at most 5 s, until a track plays on the speaker: a device's playback thread is writing within
 * milliseconds, and here it is waited for before time goes on.
 */
fun awaitSpeaker() {
  val deadline = System.nanoTime() + 5_000_000_000L
  while (!ShadowSpeaker.playing) {
    check(System.nanoTime() < deadline) { "Nothing plays on the speaker" }
    Thread.sleep(1)
  }
}

/** A one-second 16-bit mono WAV loop of a [hz] tone, written to the app's cache; its file URI. */
fun wavLoop(name: String, hz: Double): String = File(RuntimeEnvironment.getApplication().cacheDir, name).apply {
  val frames = 22_050
  val wav = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN)
  wav.put("RIFF".toByteArray()).putInt(36 + frames * 2).put("WAVEfmt ".toByteArray()).putInt(16)
  wav.putShort(1).putShort(1).putInt(22_050).putInt(44_100).putShort(2).putShort(16).put("data".toByteArray()).putInt(frames * 2)
  repeat(frames) { wav.putShort((8_000 * sin(2 * PI * hz * it / 22_050)).toInt().toShort()) }
  writeBytes(wav.array())
}.toURI().toString()

/** Plays a synthetic night: each stretch is minutes of a sound, one after another. */
fun feedNight(vararg stretches: Pair<Double, Sound>): Long =
  stretches.sumOf { (minutes, sound) -> playIntoMicrophone(minutes * 60, sound) }

/** Files of the movies published to the media store's Movies collection, oldest first. */
fun publishedMovies(): List<File> {
  val resolver = RuntimeEnvironment.getApplication().contentResolver
  val columns = arrayOf(MediaStore.MediaColumns.DATA)
  return resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)?.use { rows ->
    generateSequence { if (rows.moveToNext()) File(rows.getString(0)) else null }.toList()
  }.orEmpty()
}

private const val BLOCK_FRAMES = 4096
