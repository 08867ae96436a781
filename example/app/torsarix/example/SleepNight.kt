/*
 * Drives the sleep engine through one recorded night by calling its functions by name through the
 * host and printing each result. The steps run in order: grant the microphone and notifications,
 * check power and alarm state, start a session with an alarm 40 minutes ahead, and play a
 * two-minute soundscape of two looped layers. Synthetic audio is then fed in, Stop is tapped on
 * the alarm notification and the session is stopped. The first clip's id drives playback and
 * video, and the run ends by pruning, acknowledging and deleting the night's data.
 */
package app.torsarix.example

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import app.torsarix.testing.NightSounds.quiet
import app.torsarix.testing.NightSounds.snoring
import app.torsarix.testing.feedNight
import app.torsarix.testing.host
import app.torsarix.testing.invoke
import app.torsarix.testing.playIntoMicrophone
import app.torsarix.testing.publishedMovies
import app.torsarix.testing.wavLoop
import app.torsarix.testing.awaitSpeaker
import java.time.Instant
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Prints each call as "SleepEngine.<function> -> result" and returns the result so callers can
 * cast it.
 */
private fun engine(function: String, vararg args: Any?): Any? =
  host.invoke("SleepEngine", function, *args).also { println("SleepEngine.$function -> $it") }

/** Jobs 2 to 10: a night recorded with a wake alarm and a soundscape, then its clips, video and data. */
fun recordANight() {
  // The user grants the microphone and notifications when asked.
  shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
  engine("getBackgroundPowerState")
  engine("canScheduleExactAlarms")
  // 40 * 60 = 2400 seconds after now, sent as ISO text.
  val alarmAt = Instant.now().plusSeconds(40 * 60).toString()
  engine("startSession", alarmAt, true, null, true)
  engine("startSoundscape", mapOf(
    "phases" to listOf(mapOf("minutes" to 2, "layers" to listOf(
      mapOf("uri" to wavLoop("rain.wav", 300.0), "volume" to 0.8),
      mapOf("uri" to wavLoop("waves.wav", 500.0), "volume" to 0.5)
    ))),
    "fadeOut" to false
  ))
  awaitSpeaker()
  playIntoMicrophone(30.0, quiet())
  engine("getSoundscape")
  engine("stopSoundscape")
  // A synthetic night: quiet to fall asleep, stretches of snoring, then the alarm rings.
  feedNight(9.0 to quiet(), 1.0 to snoring(), 10.0 to quiet(), 1.0 to snoring(), 20.0 to quiet())
  engine("getActiveSession")
  // The alarm rang 40 minutes in; the user taps Stop.
  val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
  notifications.allNotifications.forEach { println("notification: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)} ${it.actions.orEmpty().map { action -> action.title }}") }
  // single() throws unless exactly one alarm-category notification exists and it has exactly one
  // action.
  notifications.allNotifications.single { it.category == Notification.CATEGORY_ALARM }.actions.single().actionIntent.send()
  // Idling the main looper delivers the Stop broadcast before the notifications are listed again.
  shadowOf(Looper.getMainLooper()).idle()
  println("notifications after Stop: ${notifications.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT) }}")
  val summary = engine("stopSession") as Map<*, *>
  // mapNotNull skips events that have no audioClipId.
  val clips = (summary["events"] as List<*>).mapNotNull { (it as Map<*, *>)["audioClipId"] }
  engine("getPendingWakeAlarm")
  engine("recoverInterruptedSession")
  // The clip steps run only when the night produced at least one clip.
  clips.firstOrNull()?.let { clip ->
    engine("getHighlightAudioLevel", clip)
    engine("playHighlightAudio", clip)
    engine("isHighlightAudioPlaying")
    engine("stopHighlightAudio")
    // The second argument is JSON text with name, title, time and date fields.
    engine("saveHighlightVideo", clip, """{"name":"Kai","title":"Snore","time":"02:14","date":"Dec 16"}""")
    println("published: ${publishedMovies().map { "${it.name} (${it.length()} bytes)" }}")
  }
  // Pruning takes a list that holds just this session's id.
  engine("pruneHighlightAudio", listOf(summary["sessionId"]))
  engine("acknowledgeSleepSummary", summary["sessionId"])
  // Deletion runs last, after the session id and clip have been used.
  engine("deletePrivateSleepData")
}

