/*
 * Bridges JavaScript to native sleep-session code: recording sessions, soundscapes, wake alarms,
 * power and alarm settings, and playback and video export of recorded highlight clips. Most
 * session calls go through sessionOperation, which hands a lambda to SleepSessionController.run
 * and settles the promise from the returned Result. The shared counter deletionEpoch is bumped by
 * data deletion and module teardown, and startSession and saveHighlightVideo capture it first and
 * reject if it has changed. Highlight playback keeps one MediaPlayer in highlightPlayer, and video
 * exports run one after another on a single worker thread.
 */
package app.torsarix.sleepengine

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

class SleepEngineModule : Module() {
  /**
   * Reads the React context on each access and throws ReactContextLost once it is gone, which is
   * why teardown and saveHighlightVideo copy it into a local first.
   */
  private val context: Context
    get() = appContext.reactContext?.applicationContext ?: throw Exceptions.ReactContextLost()
  /**
   * Used only by OnDestroy to post player and temp-file cleanup to the main thread.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * Stored once so that attach, the lifecycle callbacks and detach all pass the controller the
   * same listener object.
   */
  private val forward: (Map<String, Any?>) -> Unit = { sendEvent("onSessionUpdated", it) }
  // Runs highlight video exports one at a time.
  private val videoQueue = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "torsarix-highlight-export")
  }
  /**
   * Null when nothing is playing; set only after a player has prepared successfully.
   */
  private var highlightPlayer: MediaPlayer? = null

  // Bumped on every private-data deletion and when the module is destroyed. A session
  // start or video save captures the epoch it began under and is rejected once it changes.
  @Volatile
  private var deletionEpoch = 0

  override fun definition() = ModuleDefinition {
    Name("SleepEngine")
    Constant("highlightsEnabled") { true }
    Constant("sleepLabVersion") { SleepAnalyzerV2.VERSION }
    Events("onSessionUpdated", "onSleepEvent")

    OnCreate {
      SleepSessionController.attach(context)
      val activity = appContext.currentActivity as? LifecycleOwner
      // False when there is no current activity, when it is not a LifecycleOwner, or when it is
      // not yet resumed.
      val isResumed = activity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true
      SleepSessionController.attachListener(forward, isResumed)
    }

    // The nullable flags are read with == true, so a missing value counts as false; an already
    // active session is rejected before any permission prompt.
    AsyncFunction("startSession") { alarmAt: String?, v2: Boolean?, background: Boolean?, captureHighlights: Boolean?, promise: Promise ->
      if (SleepSessionController.isActive()) throw SessionAlreadyActiveException()
      // Capture the epoch before the permission prompt so a deletion in between is detected.
      val startEpoch = deletionEpoch
      // Only the microphone result decides; the notification permission requested on Android 13+
      // does not affect the outcome.
      requestPermissions { granted ->
        if (!granted) {
          promise.reject("MICROPHONE_PERMISSION_DENIED", "Sleep Lab needs microphone access to record.", null)
        } else if (startEpoch != deletionEpoch) {
          // Delete Private Sleep Data ran while the permission dialog was up.
          promise.reject(NoActiveSessionException())
        } else {
          sessionOperation(promise) {
            val status = SleepSessionController.start(alarmAt = alarmAt, v2 = v2 == true, highlights = captureHighlights == true, background = background == true)
            // A deletion that landed meanwhile must not leave the session running.
            if (status == null || startEpoch != deletionEpoch) {
              // A null status also goes through the delete path, and the promise then resolves
              // with null.
              SleepSessionController.deletePrivateSleepData()
              null
            } else {
              status
            }
          }
        }
      }
    }

    // The epoch is bumped before the delete is queued. For example, a start that captured 3 sees 4
    // after this runs and backs out.
    AsyncFunction("deletePrivateSleepData") { promise: Promise ->
      deletionEpoch++
      stopHighlightPlayback()
      sessionOperation(promise) { SleepSessionController.deletePrivateSleepData() }
    }.runOnQueue(Queues.MAIN)

    // These forward one controller call each; the return value resolves the promise and a thrown
    // error rejects it.
    AsyncFunction("stopSession") { promise: Promise -> sessionOperation(promise, SleepSessionController::stop) }
    AsyncFunction("getActiveSession") { promise: Promise -> sessionOperation(promise, SleepSessionController::activePayload) }
    AsyncFunction("recoverInterruptedSession") { promise: Promise -> sessionOperation(promise, SleepSessionController::recover) }
    AsyncFunction("acknowledgeSleepSummary") { sessionId: String, promise: Promise -> sessionOperation(promise) { SleepSessionController.acknowledgeSummary(sessionId) } }
    AsyncFunction("getPendingWakeAlarm") { promise: Promise -> sessionOperation(promise, SleepSessionController::pendingWakeAlarm) }
    AsyncFunction("cancelPendingWakeAlarm") { promise: Promise -> sessionOperation(promise, SleepSessionController::cancelPendingWakeAlarm) }

    AsyncFunction("getHighlightAudioLevel") { clipId: String -> HighlightAudio.level(context, clipId) }

    // The epoch and context are captured here so the permission callback and the export use the
    // values from call time.
    AsyncFunction("saveHighlightVideo") { clipId: String, captionsJson: String, promise: Promise ->
      val saveEpoch = deletionEpoch
      val context = context
      val audio = HighlightAudio.file(context, clipId)
      if (audio == null || !audio.isFile) {
        promise.reject(CodedException("HIGHLIGHT_AUDIO_MISSING"))
      } else if (Build.VERSION.SDK_INT <= 28) {
        // Pre-29 direct MediaStore writes need the legacy WRITE_EXTERNAL_STORAGE grant.
        val permissions = appContext.permissions ?: throw Exceptions.PermissionsModuleNotFound()
        permissions.askForPermissions(
          { response ->
            exportHighlightVideo(
              saveEpoch,
              promise,
              context,
              clipId,
              captionsJson,
              response[android.Manifest.permission.WRITE_EXTERNAL_STORAGE]?.status == PermissionsStatus.GRANTED
            )
          },
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
      } else {
        exportHighlightVideo(saveEpoch, promise, context, clipId, captionsJson, allowed = true)
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("playHighlightAudio") { clipId: String ->
      check(!SleepSessionController.isActive())
      val audio = HighlightAudio.file(context, clipId)
      check(audio != null && audio.isFile)
      // Only one clip plays at a time, so any earlier player is released first.
      stopHighlightPlayback()
      val player = MediaPlayer()
      try {
        player.setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        )
        player.setDataSource(audio.path)
        // The identity check keeps a late callback from an old player from releasing a newer one.
        player.setOnCompletionListener { released -> if (released === highlightPlayer) stopHighlightPlayback() }
        // Returning true marks the error handled only for the current player; for a stale one,
        // false lets MediaPlayer go on to its completion callback.
        player.setOnErrorListener { released, _, _ -> released === highlightPlayer }
        // prepare() blocks until the file is ready, so a bad file fails here, inside the try,
        // before highlightPlayer is set.
        player.prepare()
        highlightPlayer = player
        player.start()
      } catch (error: Exception) {
        // A failed setup leaves the player to be released here.
        highlightPlayer = null
        player.release()
        throw error
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("startSoundscape") { request: Map<String, Any?>, promise: Promise ->
      sessionOperation(promise) { SleepSessionController.startSoundscape(request) }
    }
    AsyncFunction("stopSoundscape") { promise: Promise -> sessionOperation(promise, SleepSessionController::stopSoundscape) }
    AsyncFunction("getSoundscape") { promise: Promise -> sessionOperation(promise, SleepSessionController::soundscapeState) }

    AsyncFunction("stopHighlightAudio") { stopHighlightPlayback() }
      .runOnQueue(Queues.MAIN)
    // Reports false when no player exists.
    AsyncFunction("isHighlightAudioPlaying") { highlightPlayer?.isPlaying == true }
      .runOnQueue(Queues.MAIN)

    AsyncFunction("pruneHighlightAudio") { retainedClipIds: List<String>, promise: Promise ->
      sessionOperation(promise) { SleepSessionController.pruneHighlightAudio(retainedClipIds) }
    }

    AsyncFunction("canScheduleExactAlarms") { SleepSessionController.canScheduleExactAlarms() }

    // Opens the exact-alarm permission screen for this package; does nothing below Android 12.
    AsyncFunction("openExactAlarmSettings") {
      // The exact-alarm settings screen exists only from Android 12, so older versions resolve
      // null.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return@AsyncFunction null
      val request = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}"))
      val activity = appContext.currentActivity
      // Without an activity, the application context needs FLAG_ACTIVITY_NEW_TASK to start a
      // screen.
      if (activity != null) activity.startActivity(request) else context.startActivity(request.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    AsyncFunction("getBackgroundPowerState") { SleepSessionController.powerState() }

    // Tries each settings screen in turn and returns whether one of them started.
    AsyncFunction("openBatterySettings") {
      // App details is tried first, then the battery optimization list.
      val candidates = listOf(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")),
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
      )
      val activity = appContext.currentActivity
      // any stops at the first screen that starts; runCatching turns a failed launch into false,
      // so this returns false only when both fail.
      candidates.any { intent ->
        runCatching {
          if (activity != null) activity.startActivity(intent) else context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.isSuccess
      }
    }

    // Playback is stopped whenever the activity goes to the background, before the controller is
    // told.
    OnActivityEntersBackground {
      stopHighlightPlayback()
      SleepSessionController.onAppBackground(forward)
    }
    OnActivityEntersForeground { SleepSessionController.onAppForeground(forward) }
    // A destroyed activity is reported to the controller the same way as one moving to the
    // background.
    OnActivityDestroys { SleepSessionController.onAppBackground(forward) }
    OnDestroy {
      // Invalidate any in-flight save and stop accepting new exports.
      deletionEpoch++
      videoQueue.shutdown()
      // The player is only touched on the main queue, so cleanup is posted there rather than run
      // on the destroying thread. The context is read now: the getter throws once the React
      // context is torn down, which may happen before the post runs.
      val context = context
      main.post {
        stopHighlightPlayback()
        HighlightVideo.clearTempOutputs(context)
      }
      // The same forward instance given at OnCreate is handed back here.
      SleepSessionController.detachListener(forward)
    }
  }

  private fun exportHighlightVideo(
    epoch: Int,
    promise: Promise,
    context: Context,
    clipId: String,
    captionsJson: String,
    allowed: Boolean
  ) {
    // Rechecked here because the storage prompt may have returned after a deletion; the rejection
    // matches the one startSession uses.
    if (epoch != deletionEpoch) {
      promise.reject(NoActiveSessionException())
      return
    }
    if (!allowed) {
      promise.reject(CodedException("HIGHLIGHT_PHOTOS_DENIED"))
      return
    }
    try {
      // The promise is settled from the worker thread once the save ends, so exports never
      // overlap.
      videoQueue.execute {
        try {
          HighlightVideo.save(context, clipId, captionsJson)
          promise.resolve(null)
        } catch (error: Exception) {
          promise.reject(CodedException("HIGHLIGHT_SAVE_FAILED", error))
        }
      }
    } catch (error: RejectedExecutionException) {
      promise.reject(CodedException("HIGHLIGHT_SAVE_FAILED", error))
    }
  }

  /**
   * Errors that are not already CodedException are wrapped in one so JavaScript always gets a
   * coded rejection.
   */
  private fun sessionOperation(promise: Promise, operation: () -> Any?) {
    SleepSessionController.run(operation) { result ->
      val error = result.exceptionOrNull()
      if (error == null) {
        promise.resolve(result.getOrNull())
      } else {
        promise.reject(error as? CodedException ?: CodedException(error))
      }
    }
  }

  private fun stopHighlightPlayback() {
    // With no player this does nothing, so callers may invoke it freely before starting or on
    // teardown.
    highlightPlayer?.release()
    highlightPlayer = null
  }

  private fun requestPermissions(onComplete: (Boolean) -> Unit) {
    // Throws PermissionsModuleNotFound before any prompt when the permissions module is absent.
    val permissions = appContext.permissions ?: throw Exceptions.PermissionsModuleNotFound()
    val required = mutableListOf(android.Manifest.permission.RECORD_AUDIO)
    if (Build.VERSION.SDK_INT >= 33) required.add(android.Manifest.permission.POST_NOTIFICATIONS)
    permissions.askForPermissions(
      { response ->
        onComplete(response[android.Manifest.permission.RECORD_AUDIO]?.status == PermissionsStatus.GRANTED)
      },
      *required.toTypedArray()
    )
  }
}
