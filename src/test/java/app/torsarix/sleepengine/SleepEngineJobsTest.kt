/*
 * Drives the SleepEngine module end to end under Robolectric, feeding synthetic audio through a
 * shadowed microphone and speaker and checking the summaries, files, notifications, alarms and
 * live updates that result. Before each test the app is launched and onSessionUpdated bodies are
 * collected; after it, deleting private sleep data clears what a night leaves on disk, and
 * runCatching keeps a failure there from hiding the test's own result. Sessions need the
 * record-audio and notification permissions granted first. Most tests start a session, feed audio
 * and stop it to get the saved summary.
 */
package app.torsarix.sleepengine

import android.Manifest
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import app.torsarix.device.ShadowSpeaker
import app.torsarix.testing.NightSounds.quiet
import app.torsarix.testing.NightSounds.snoring
import app.torsarix.testing.awaitSpeaker
import app.torsarix.testing.feedNight
import app.torsarix.testing.host
import app.torsarix.testing.invoke
import app.torsarix.testing.launchApp
import app.torsarix.testing.playIntoMicrophone
import app.torsarix.testing.publishedMovies
import app.torsarix.testing.wavLoop
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** The SleepEngine module's jobs, called by name through the host as the JavaScript side calls them. */
@RunWith(RobolectricTestRunner::class)
class SleepEngineJobsTest {
  /**
   * Bodies are collected in arrival order, so the last element is the session's final state.
   */
  private val app = RuntimeEnvironment.getApplication()
  private val updates = ArrayList<Map<String, Any?>>()

  @Before
  fun launch() {
    launchApp()
    host.addListener { _, event, body -> if (event == "onSessionUpdated") updates += body }
  }

  @After
  fun endTheProcess() {
    runCatching { call("deletePrivateSleepData") }
  }

  private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)

  private fun call(function: String, vararg args: Any?): Any? = host.invoke("SleepEngine", function, *args)

  private fun rejection(function: String, vararg args: Any?): CodedException =
    assertThrows(CodedException::class.java) { call(function, *args) }

  /**
   * The arguments are positional: the alarm time, a second flag the V2 test sets to true to get a
   * shadowV2 session, a third left null, and whether to keep highlights.
   */
  private fun start(alarmAt: String? = null, highlights: Boolean = true): Map<*, *> =
    call("startSession", alarmAt, null, null, highlights) as Map<*, *>

  /** A short night whose snoring the session keeps as clips; returns the saved summary. */
  private fun snoringNight(): Map<*, *> {
    grant()
    start()
    feedNight(0.2 to quiet(), 0.6 to snoring())
    return call("stopSession") as Map<*, *>
  }

  /**
   * Only events whose clip was kept carry an audioClipId; the others are skipped.
   */
  private fun clipIds(summary: Map<*, *>) = (summary["events"] as List<*>).mapNotNull { (it as Map<*, *>)["audioClipId"] as String? }

  @Test
  fun aNightIsRecordedAnalysedAndSaved() {
    grant()
    val session = start()
    assertEquals("recording", session["status"])
    // Android starts the foreground service the session asked for; it shows the recording notification.
    val service = Robolectric.buildService(SleepRecordingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
    assertEquals(SleepNotifications.RECORDING_ID, shadowOf(service).lastForegroundNotificationId)

    // 9 + 1 + 0.5 minutes make 10.5 minutes, the 630,000 ms asserted below both as durationMs and
    // as receivedAudioMs.
    feedNight(9.0 to quiet(), 1.0 to snoring(), 0.5 to quiet())
    assertEquals(session["id"], (call("getActiveSession") as Map<*, *>)["id"])
    val summary = call("stopSession") as Map<*, *>

    assertEquals(630_000, summary["durationMs"])
    val startedAt = parseISO(summary["startedAt"] as String)!!
    // Eight minutes of quiet set the onset, back-dated to when the quiet began (the first 8 s calibrate).
    assertEquals(startedAt + 8_000.0, parseISO(summary["asleepAt"] as String)!!.toDouble(), 200.0)
    val snores = (summary["eventCounts"] as Map<*, *>)["snore"] as Int
    // The one minute of snoring yields at least five snore events, each listed in events, and
    // exactly three of them keep a clip.
    assertTrue(snores >= 5)
    assertEquals(snores, (summary["events"] as List<*>).size)
    assertEquals(3, clipIds(summary).size)
    assertEquals(630_000L, (summary["captureDiagnostics"] as Map<*, *>)["receivedAudioMs"])
    // Live updates counted the snoring as it came; the last one tells the night is completed.
    assertTrue(updates.any { (it["eventCounts"] as Map<*, *>)["snore"] == 1 })
    assertEquals("completed", updates.last()["status"])
    // The finished night is saved as its own JSON file named after the session id, and the session
    // no longer counts as active.
    assertTrue(File(app.filesDir, "torsarix-pending-nights/${session["id"]}.json").isFile)
    assertNull(call("getActiveSession"))
  }

  @Test
  fun theWakeAlarmRingsAtItsTimeAndAPendingOneCanBeCancelled() {
    grant()
    // Exact alarms must be allowed for the alarm to be set for the exact millisecond checked
    // below.
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    val alarmAt = System.currentTimeMillis() + 60_000
    // The alarm time comes back as the same ISO string that was passed in.
    assertEquals(iso8601(alarmAt), start(iso8601(alarmAt))["alarmAt"])
    val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    assertEquals(alarmAt, alarms.nextScheduledAlarm!!.triggerAtTime)
    // Only a run without a session reports a pending alarm.
    assertNull(call("getPendingWakeAlarm"))

    // Playing 75 s of audio carries the session past the alarm set 60 s ahead, so the alarm
    // notification is posted.
    playIntoMicrophone(75.0, quiet())
    val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    val alarm = notifications.allNotifications.single { it.category == "alarm" }
    assertEquals(app.getString(R.string.torsarix_alarm_stop), alarm.actions.single().title)
    call("stopSession")
    // Stopping the session also removes the alarm notification.
    assertTrue(notifications.allNotifications.none { it.category == "alarm" })

    // An alarm an earlier run left pending is reported until it is cancelled.
    val later = System.currentTimeMillis() + 3_600_000
    // Writes directly into the engine's preferences, as an earlier run would have left them, one
    // hour ahead.
    app.getSharedPreferences("torsarix-sleep-engine", Context.MODE_PRIVATE).edit().putLong("pendingWakeAlarmAt", later).commit()
    assertEquals(iso8601(later), call("getPendingWakeAlarm"))
    call("cancelPendingWakeAlarm")
    assertNull(call("getPendingWakeAlarm"))

    assertEquals(true, call("canScheduleExactAlarms"))
    call("openExactAlarmSettings")
    // The exact-alarm settings open on the system's request screen.
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun aNightLeftInACheckpointIsRecoveredThenAcknowledged() {
    grant()
    val session = start()
    // 65 s of audio passes the checkpoint at 60 s, so its durationMs falls between 60,000 and
    // 65,000.
    playIntoMicrophone(65.0, quiet())
    // The checkpoint written every 30 s carries the summary so far.
    val checkpoint = File(app.filesDir, "torsarix-checkpoint.json").readText()
    assertEquals(true, JSONObject(checkpoint)["inProgress"])
    val durationMs = JSONObject(checkpoint)["durationMs"] as Int
    assertTrue(durationMs in 60_000..65_000)
    call("stopSession")
    // Acknowledging the saved night leaves nothing to recover.
    call("acknowledgeSleepSummary", session["id"])
    assertNull(call("recoverInterruptedSession"))

    // As if the process had been killed during the night: only its checkpoint is left.
    File(app.filesDir, "torsarix-checkpoint.json").writeText(checkpoint)
    val recovered = call("recoverInterruptedSession") as Map<*, *>
    assertEquals(session["id"], recovered["sessionId"])
    assertEquals(true, recovered["recovered"])
    // The recovered summary drops inProgress, is marked recovered, and keeps the session id and
    // duration from the checkpoint.
    assertFalse(recovered.containsKey("inProgress"))
    assertEquals(durationMs, recovered["durationMs"])
    // Recovery keeps returning the same summary until the night is acknowledged.
    assertEquals(recovered, call("recoverInterruptedSession"))
    call("acknowledgeSleepSummary", session["id"])
    assertNull(call("recoverInterruptedSession"))
  }

  @Test
  fun deletingPrivateDataRemovesNightsAndClips() {
    val summary = snoringNight()
    assertTrue(clipIds(summary).isNotEmpty())
    call("deletePrivateSleepData")
    // Clips live under noBackupFilesDir and nights under filesDir; both folders must be removed,
    // not just emptied.
    assertFalse(File(app.noBackupFilesDir, "torsarix-highlight-audio").exists())
    assertFalse(File(app.filesDir, "torsarix-pending-nights").exists())
    assertNull(call("recoverInterruptedSession"))
  }

  @Test
  fun keptClipsHaveALevelPlayAndArePruned() {
    val summary = snoringNight()
    val clip = clipIds(summary).first()
    val level = call("getHighlightAudioLevel", clip) as Double
    // A kept clip's level lies strictly between -30 and 0; a clip name that was never saved gives
    // null.
    assertTrue(level > -30 && level < 0)
    assertNull(call("getHighlightAudioLevel", "${summary["sessionId"]}_1_snore.wav"))

    call("playHighlightAudio", clip)
    assertEquals(true, call("isHighlightAudioPlaying"))
    call("stopHighlightAudio")
    assertEquals(false, call("isHighlightAudioPlaying"))
    call("playHighlightAudio", clip)
    // Advancing the main looper 20 s lets the clip play to its end, after which it no longer
    // reports playing.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
    assertEquals(false, call("isHighlightAudioPlaying"))

    // Clips neither listed nor of a listed night are pruned once they are a day old.
    val file = File(app.noBackupFilesDir, "torsarix-highlight-audio/$clip")
    // Back-dates the clip 25 hours, past the one-day limit.
    file.setLastModified(System.currentTimeMillis() - 25 * 3_600_000L)
    // Listing the clip's night or the clip itself keeps it; only an empty list lets the day-old
    // clip be pruned.
    call("pruneHighlightAudio", listOf(summary["sessionId"]))
    assertTrue(file.isFile)
    call("pruneHighlightAudio", listOf(clip))
    assertTrue(file.isFile)
    call("pruneHighlightAudio", emptyList<String>())
    assertFalse(file.isFile)
  }

  @Test
  fun aKeptClipIsPublishedAsAVideo() {
    val clip = clipIds(snoringNight()).first()
    val caption = """{"name":"Kai","title":"Snore","accent":"loud","time":"02:14","date":"Dec 16","duration":"18 s","avatar":"peach"}"""
    // The call resolves with null, and the movie is published under Movies/Torsarix.
    assertNull(call("saveHighlightVideo", clip, caption))
    val movie = publishedMovies().single()
    assertTrue(movie.path.contains("Movies/Torsarix/Torsarix-") && movie.length() > 1_000)
    // The module names the missing clip in the rejection's message.
    assertEquals("HIGHLIGHT_AUDIO_MISSING", rejection("saveHighlightVideo", clip.replace("snore", "cough"), caption).message)
  }

  @Test
  fun aSoundscapeIsMixedPlayedAndNotedInTheSummary() {
    grant()
    start()
    val layers = listOf(mapOf("uri" to wavLoop("rain.wav", 300.0), "volume" to 0.8), mapOf("uri" to wavLoop("waves.wav", 500.0), "volume" to 0.5))
    val played = ShadowSpeaker.framesPlayed
    // A single 30-minute phase, which gives the 1,800,000 ms durationMs checked below.
    val plan = mapOf("phases" to listOf(mapOf("minutes" to 30, "layers" to layers)), "fadeOut" to false)
    call("startSoundscape", plan)
    awaitSpeaker()
    playIntoMicrophone(70.0, quiet())
    val state = call("getSoundscape") as Map<*, *>
    // elapsedMs follows the 70 s of audio to within a second either way.
    assertTrue((state["elapsedMs"] as Int) in 69_000..71_000)
    assertEquals(1_800_000, state["durationMs"])
    // About 70 s at 22,050 frames a second reached the speaker.
    assertTrue(ShadowSpeaker.framesPlayed - played in 1_540_000..1_560_000)
    assertTrue(ShadowSpeaker.loudest > 0.1f)
    call("stopSoundscape")
    assertNull(call("getSoundscape"))
    // A plan with no phases is rejected as invalid.
    assertEquals("SOUNDSCAPE_INVALID", rejection("startSoundscape", mapOf("phases" to emptyList<Any>())).code)
    // A chunk that claims nearly 2 GB in a short file is refused as truncated.
    val short = File(app.cacheDir, "short.wav").apply {
      // The 16 header bytes and a chunk length of Int.MAX_VALUE - 7 fill 20 of the 24 bytes, so
      // the declared chunk runs far past the end of the file.
      writeBytes(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).put("RIFFxxxxWAVELIST".toByteArray()).putInt(Int.MAX_VALUE - 7).array())
    }
    val shortLayer = mapOf("uri" to short.toURI().toString(), "volume" to 0.5)
    val refused = rejection("startSoundscape", mapOf("phases" to listOf(mapOf("minutes" to 30, "layers" to listOf(shortLayer)))))
    // The truncation code comes as the message of the cause wrapped inside the rejection.
    assertEquals("SOUNDSCAPE_TRUNCATED", refused.cause?.message)
    // Audio focus refused outright (during a call) brings no later gain, so the mix stops.
    // The player asks the audio manager of the app it was built in: that of the run that first used it.
    val player = (SleepSessionController::class.java.getDeclaredField("soundscapePlayer").apply { isAccessible = true }.get(null) as Lazy<*>).value
    val playerContext = SleepSoundscapePlayer::class.java.getDeclaredField("context").apply { isAccessible = true }.get(player) as Context
    shadowOf(playerContext.getSystemService(AudioManager::class.java)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
    call("startSoundscape", plan)
    // Polls for up to 5 s and fails if the refused mix never stops.
    val deadline = System.nanoTime() + 5_000_000_000L
    while (call("getSoundscape") != null) check(System.nanoTime() < deadline) { "The refused mix is still live" }

    val playback = (call("stopSession") as Map<*, *>)["soundscape"] as Map<*, *>
    // About 70 s of playback covers minute 0 and minute 1.
    assertEquals(listOf(0, 1), playback["minutes"])
  }

  @Test
  fun aV2NightIsComparedWithTheFirstAnalysisAndNamesTheMissingClassifier() {
    grant()
    // true in the second position requests a shadow V2 analysis, and the session reports it back
    // as shadowV2.
    assertEquals(true, (call("startSession", null, true, null, false) as Map<*, *>)["shadowV2"])
    feedNight(1.0 to quiet(), 0.5 to snoring())
    val summary = call("stopSession") as Map<*, *>
    // No YAMNet model ships, so the classifier layer reports itself unavailable.
    assertEquals("l2_backend_unavailable", summary["analysisFallback"])
    val diff = summary["shadowDiff"] as Map<*, *>
    // 1 + 0.5 minutes make 90 s of audio.
    assertEquals(90, diff["audioSeconds"])
    assertEquals("backend_unavailable", (diff["l2"] as Map<*, *>)["reason"])
  }

  @Test
  fun thePowerStateIsReportedAndItsSettingsOpen() {
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    shadowOf(app.getSystemService(ActivityManager::class.java)).setBackgroundRestricted(true)
    // The reported state mirrors the two shadowed power settings.
    val state = call("getBackgroundPowerState") as Map<*, *>
    assertEquals(true, state["ignoringBatteryOptimizations"])
    assertEquals(true, state["backgroundRestricted"])
    // The call reports true and opens the app's details settings page.
    assertEquals(true, call("openBatterySettings"))
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun aStartIsRefusedWithoutTheMicrophoneAndDuringASession() {
    // Without microphone permission the start is rejected, and no session is left behind.
    assertEquals("MICROPHONE_PERMISSION_DENIED", rejection("startSession", null, null, null, null).code)
    assertNull(call("getActiveSession"))
    grant()
    start()
    // A second start while a session is running is rejected with its own code.
    assertEquals("ERR_SESSION_ALREADY_ACTIVE", rejection("startSession", null, null, null, null).code)
    call("stopSession")
  }

  @Test
  fun aShortNightWithoutOnsetCountsFromTheStartLessTheUnheardTime() {
    grant()
    start()
    // Two minutes, a silent minute, then one more minute: no quiet run reaches eight minutes, so
    // no onset is found.
    playIntoMicrophone(120.0, quiet())
    // The microphone hears nothing for a minute.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
    playIntoMicrophone(60.0, quiet())
    val summary = call("stopSession") as Map<*, *>
    assertEquals(summary["startedAt"], summary["asleepAt"])
    // sleepMs is durationMs less the roughly 60 to 90 s that went unheard.
    assertTrue((summary["unobservedMs"] as Int) in 60_000..90_000)
    assertEquals(summary["durationMs"] as Int - summary["unobservedMs"] as Int, summary["sleepMs"])
  }

  @Test
  fun aLongNightWithoutOnsetStartsTenMinutesInAndEndsAtTheLastActivity() {
    grant()
    start(highlights = false)
    // Snoring breaks the quiet before it lasts eight minutes; the last snore is 2 minutes before the end.
    feedNight(7.0 to quiet(), 0.5 to snoring(), 7.0 to quiet(), 0.5 to snoring(), 4.0 to quiet(), 0.5 to snoring(), 2.0 to quiet())
    val summary = call("stopSession") as Map<*, *>
    val startedAt = parseISO(summary["startedAt"] as String)!!
    // Without an onset, asleepAt is set 600,000 ms, ten minutes, after the start.
    assertEquals(startedAt + 600_000, parseISO(summary["asleepAt"] as String))
    val awakeAt = parseISO(summary["awakeAt"] as String)!!
    // The last snore ends at 19.5 minutes, 1,170,000 ms, and awakeAt lands there to within a few
    // seconds.
    assertTrue(awakeAt - startedAt in 1_165_000..1_171_000)
    // sleepMs runs from the ten-minute mark to awakeAt.
    assertEquals((awakeAt - startedAt - 600_000).toInt(), summary["sleepMs"])
  }
}
