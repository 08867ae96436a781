/*
 * Runs one overnight sleep recording at a time. start resets the analyzers, starts microphone and
 * motion capture, schedules an optional wake alarm and the recording service, then starts a
 * main-thread tick. Every 30 s the tick writes an in-progress checkpoint, revives capture and
 * shows an alarm that is due. Audio frames pass an audio-gate token into SleepAnalyzer and the
 * optional shadow analysis, which feed highlight clips and throttled live payloads to one
 * listener. stop saves a per-session summary file on the single io thread, and recover later turns
 * a leftover checkpoint or unsaved summary into such a file. The main thread, the io thread, the
 * work executor and the capture callbacks all share the volatile fields and atomics below.
 */
package app.torsarix.sleepengine

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import expo.modules.kotlin.exception.CodedException

import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONObject

@SuppressLint("ScheduleExactAlarm")
internal object SleepSessionController {
    /**
     * Record of the running session. startedElapsedMs is paired with startedAtMs so that
     * sessionNowMs can derive session time from elapsed realtime; captureMode is always
     * "microphone" because start is the only place that builds one.
     */
    private data class ActiveSession(
        val id: String,
        val startedAtMs: Long,
        val startedElapsedMs: Long,
        val captureMode: String,
        val alarmAtMs: Long?
    )

    /**
     * Turns bursts of publish requests into tickets. Only a ticket that is still current after the
     * delay and can be consumed leads to an emit.
     */
    private val liveUpdates = SleepLiveUpdates()
    /**
     * Runs the operations passed to run(), so payload building and capture restarts happen off the
     * caller's thread.
     */
    private val work = SleepSessionWork()
    /**
     * Period of checkpointTick: a checkpoint write, a capture check and an alarm check every 30 s.
     */
    private const val CHECKPOINT_INTERVAL_MS = 30_000L
    /**
     * Delay before a requested live payload is built, so events close together produce one emit.
     */
    private const val PUBLISH_DELAY_MS = 2_000L
    /**
     * Upper bound of the exponential retry delay after microphone failures.
     */
    private const val MAX_RETRY_DELAY_MS = 60_000L
    private const val MINUTE_MS = 60_000L

    /**
     * Set once by attach to the application context. Every method below reads it, so attach must
     * run first or the lateinit access throws.
     */
    private lateinit var context: Context
    /**
     * Non-null from a successful start until stop has saved the summary, or until
     * acknowledgeSummary or deletePrivateSleepData clears it.
     */
    @Volatile private var active: ActiveSession? = null
    @Volatile private var microphone: MicrophoneCapture? = null
    @Volatile private var motion: MotionCapture? = null
    @Volatile private var shadow: SleepShadowAnalysis? = null
    @Volatile private var listener: ((Map<String, Any?>) -> Unit)? = null
    /**
     * Consecutive microphone failures. It drives the retry backoff, and any delivered frame sets
     * it back to zero.
     */
    private val failureStreak = AtomicInteger(0)
    /**
     * analyzer, shadow, captureHealth and resetAudioWindow are replaced on every start;
     * startCapture copies them into locals, so a restarted capture keeps feeding the objects of
     * its own session.
     */
    @Volatile private var analyzer = SleepAnalyzer()
    @Volatile private var captureHealth = SleepCaptureHealth()
    @Volatile private var resetAudioWindow = AtomicBoolean(false)
    /**
     * Per-session clip recorder created in start and cleared by deletePrivateSleepData;
     * eventPayload reads it to attach clip ids.
     */
    private var highlightAudio: HighlightAudio? = null
    private val sleepAudioGate = SleepAudioGate()
    /**
     * The Lazy holder is kept separately from the delegate so pauseAudioForAlarm can check
     * isInitialized without creating a player.
     */
    private val soundscapePlayer = lazy { SleepSoundscapePlayer(context) }
    private val soundscape: SleepSoundscapePlayer by soundscapePlayer
    /**
     * emit delivers payloads only while this is true, and resetLiveUpdates enables live publishing
     * only while it is true.
     */
    @Volatile private var foreground = false
    /**
     * True while stop runs. Checkpoint writes, capture restarts, the recording notification,
     * soundscape starts and a second stop are all suppressed meanwhile.
     */
    @Volatile private var stoppingSession = false
    /**
     * Single thread, so checkpoint writes, summary saves, recovery and deletions run one at a time
     * in submission order.
     */
    private val io = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "torsarix-sleep-checkpoint")
    }
    private val main = Handler(Looper.getMainLooper())
    /**
     * Summary built by stop but not yet saved to disk. If saving fails, a retried stop reuses it,
     * and recover or loadCheckpoint save it.
     */
    @Volatile private var stoppedSummary: Map<String, Any?>? = null
    /**
     * Re-posts itself every CHECKPOINT_INTERVAL_MS until stop or deletePrivateSleepData removes
     * it. Once the alarm time has passed, showAlarm is called on every tick, not only once.
     */
    private val checkpointTick = object : Runnable {
        override fun run() {
            writeCheckpoint()
            ensureCaptureRunning()
            active?.alarmAtMs?.let { alarmAtMs ->
                if (alarmAtMs <= System.currentTimeMillis()) {
                    SleepNotifications.showAlarm(context, alarmAtMs)
                }
            }
            main.postDelayed(this, CHECKPOINT_INTERVAL_MS)
        }
    }
    /**
     * In-process alarm runnable kept so cancelAlarm can remove it from the main handler.
     */
    private var alarmTick: Runnable? = null

    /**
     * The first context wins; later calls are ignored even if they pass a different context.
     */
    fun attach(context: Context) {
        if (!::context.isInitialized) {
            this.context = context.applicationContext
        }
    }

    /**
     * Hands the operation to work.submit, which reports success or the thrown error through
     * completion as a Result.
     */
    fun <T> run(
        operation: () -> T,
        completion: (Result<T>) -> Unit
    ) = work.submit(operation, completion)

    /**
     * Replaces any earlier listener and its foreground flag. resetLiveUpdates then re-evaluates
     * whether live publishing is allowed.
     */
    @Synchronized fun attachListener(
        listener: (Map<String, Any?>) -> Unit,
        foreground: Boolean
    ) {
        this.listener = listener
        this.foreground = foreground
        resetLiveUpdates()
    }

    /**
     * Identity check, so a stale listener detaching late cannot remove a newer one.
     */
    @Synchronized fun detachListener(listener: (Map<String, Any?>) -> Unit) {
        if (this.listener !== listener) return
        this.listener = null
        foreground = false
        resetLiveUpdates()
    }

    /**
     * Live updates are on only when all four hold: app in foreground, a listener attached, a
     * session active and no stop in progress.
     */
    @Synchronized private fun resetLiveUpdates() {
        liveUpdates.reset(foreground && listener != null && active != null && !stoppingSession)
    }

    fun isActive(): Boolean = active != null

    /**
     * Throws SessionAlreadyActiveException while a session is active. Setup errors are rethrown as
     * CodedException, with other exceptions wrapped in RecordingFailedException.
     */
    fun start(
        alarmAt: String?,
        v2: Boolean = false,
        highlights: Boolean = false,
        background: Boolean = false
    ): Map<String, Any?> {
        if (active != null) throw SessionAlreadyActiveException()

        // Persist any unfinished previous night before starting a new one.
        io.submit { loadCheckpoint() }.get()

        soundscape.reset()
        // A null alarmAt means no wake alarm; otherwise the ISO string becomes epoch milliseconds.
        val alarmAtMs = alarmAt?.let(::parseISO)
        val id = UUID.randomUUID().toString()
        val startedAtMs = System.currentTimeMillis()
        val startedElapsedMs = SystemClock.elapsedRealtime()
        failureStreak.set(0)
        // One clock built from the wall time at start plus elapsed realtime; analyzer and shadow
        // both use it, and sessionNowMs rebuilds it from the same inputs.
        val sessionClock = SleepAnalyzer.sessionClock(startedAtMs, startedElapsedMs) {
            SystemClock.elapsedRealtime()
        }
        analyzer = SleepAnalyzer(sessionClock)
        // Shadow analysis runs when v2 or background is requested. The classifier is passed as a
        // lambda, so it is built only when the shadow asks for it.
        shadow = if (v2 || background) {
            SleepShadowAnalysis.forNight(sessionClock, v2) {
                YamnetSoundBackend.classifier(context)
            }
        } else {
            null
        }
        captureHealth = SleepCaptureHealth()
        // A fresh flag, so callbacks still held by an earlier session's capture cannot set or
        // clear this session's flag.
        resetAudioWindow = AtomicBoolean(false)
        this.highlightAudio = HighlightAudio.forSession(
            context,
            id,
            highlights
        )
        sleepAudioGate.reset()
        captureHealth.reset()
        // If capture, the alarm or the service fails, the alarm and capture are undone and active
        // is never set, so the session does not exist.
        try {
            startCapture()
            if (alarmAtMs != null) scheduleAlarm(alarmAtMs)
            SleepRecordingService.start(context, startedAtMs)
        } catch (error: Exception) {
            runCatching { cancelAlarm() }
            runCatching { stopCapture() }
            throw (error as? CodedException) ?: RecordingFailedException(error)
        }
        // Set only after everything started, so ensureCaptureRunning, checkpoints and emits stay
        // inactive until then.
        active = ActiveSession(id, startedAtMs, startedElapsedMs, "microphone", alarmAtMs)
        resetLiveUpdates()

        // Removing before posting keeps one tick chain at most; the first tick runs at once and
        // writes an initial checkpoint.
        main.removeCallbacks(checkpointTick)
        main.post(checkpointTick)

        return sessionPayload(status = "recording").also(::emit)
    }

    /**
     * Throws NoActiveSessionException without a session or while another stop runs. The finally
     * block always clears stoppingSession, even when saving fails.
     */
    fun stop(): Map<String, Any?> {
        val session = active ?: throw NoActiveSessionException()
        if (stoppingSession) throw NoActiveSessionException()
        stoppingSession = true
        resetLiveUpdates()
        try {
            main.removeCallbacks(checkpointTick)
            soundscape.stop()
            // A summary left by an earlier failed stop of this same session is reused, because
            // capture was already stopped then and cannot be analysed again.
            val summary: Map<String, Any?> = stoppedSummary?.takeIf { it["sessionId"] == session.id }
                ?: kotlin.run {
                    // Capture stops and the gate is drained before the snapshot, so the summary
                    // reads analyzer state that frame callbacks no longer change.
                    stopCapture()
                    sleepAudioGate.drain()
                    val snapshot = analyzer.snapshot()
                    val endedAtMs = sessionNowMs(session)
                    // v2 result from the shadow for the whole session; null when no shadow runs.
                    val primary = shadow?.primaryNight(session.startedAtMs, endedAtMs)
                    // Clip capture is finished with the v2 events when a v2 night exists,
                    // otherwise with the analyzer's events; true forces the tail clip.
                    val persistedEvents = primary?.night?.let {
                        SleepEngineV2.events(it.snapshot, it.sounds, it.asleepMs, it.awakeMs)
                    } ?: snapshot.events
                    highlightAudio?.capture(emptyList(), persistedEvents, true)
                    cancelAlarm()
                    SleepRecordingService.stop(context)
                    val completed = summaryPayload(session, endedAtMs, snapshot, primary)
                    // Stored before saving, so a save failure leaves the summary for a retried
                    // stop or for recover.
                    stoppedSummary = completed
                    (completed["soundscape"] as? Map<*, *>)?.let { playback ->
                        val minutes = (playback["minutes"] as? List<*>)?.size ?: 0
                        Log.i(
                            "TorsarixSoundscape",
                            "$minutes min with playback, events during playback " +
                                "${playback["eventCounts"]} (report-only)"
                        )
                    }
                    // Classifier resources are released only after the v2 summary has been built
                    // from them.
                    shadow?.releaseClassifier()
                    completed
                }

            // Save, clearing of stoppedSummary and checkpoint removal run as one io task. get()
            // rethrows a failure, in which case active stays set.
            io.submit {
                saveCompletedSummary(summary)
                stoppedSummary = null
                clearCheckpoint()
            }.get()
            // Cleared only after the summary is on disk, so a crash before this point still leaves
            // data for recover.
            active = null
            // Short completion event for the listener; the full summary goes to the caller.
            emit(
                mapOf(
                    "id" to session.id,
                    "startedAt" to iso8601(session.startedAtMs),
                    "endedAt" to summary["endedAt"],
                    "status" to "completed",
                    "captureMode" to session.captureMode,
                    "eventCounts" to summary["eventCounts"],
                    "sleepMs" to summary["sleepMs"]
                )
            )
            return summary
        } finally {
            stoppingSession = false
            resetLiveUpdates()
        }
    }

    /**
     * Returns null without a session; "processing" means a summary is built but not yet saved.
     */
    fun activePayload(): Map<String, Any>? {
        active ?: return null
        return if (stoppedSummary != null) sessionPayload(status = "processing")
        else sessionPayload(status = "recording")
    }

    /**
     * Returns null while stopping or processing, which hides the recording notification. The flag
     * is true only if the mic is listening, capture and analysis are not stalled and the gate
     * hands out a token.
     */
    fun recordingNotificationState(): RecordingNotificationState? {
        val session = active ?: return null
        return if (stoppingSession || stoppedSummary != null) {
            null
        } else {
            RecordingNotificationState(
                session.startedAtMs,
                microphone?.isListening() == true &&
                    !captureHealth.isStalled() && !captureHealth.isAnalysisStalled() &&
                    sleepAudioGate.token() != null
            )
        }
    }

    /**
     * Posted to the main thread so notification updates from capture callbacks and the work
     * executor run in order on one thread.
     */
    private fun refreshRecordingNotification() {
        main.post {
            recordingNotificationState()?.let {
                SleepNotifications.updateRecording(context, it)
            }
        }
    }

    /**
     * Runs on the io thread and blocks the caller. An unsaved summary is returned even if saving
     * it fails again; the checkpoint is cleared only after a successful save.
     */
    fun recover(): Map<String, Any?>? = io.submit<Map<String, Any?>?> {
        stoppedSummary?.let { summary ->
            if (runCatching { saveCompletedSummary(summary) }.isSuccess) clearCheckpoint()
            return@submit summary
        }
        // While a session is recording, its own live checkpoint must not be turned into a finished
        // night.
        if (active != null) return@submit null
        // A saved summary comes first; only without one is the checkpoint converted.
        pendingSummary() ?: loadCheckpoint()
    }.get()

    /**
     * Deletes the saved summary; a missing file counts as done, and a failed delete throws. The
     * session is ended here only when the acknowledged summary was the unsaved one in memory.
     */
    fun acknowledgeSummary(sessionId: String) {
        val completed = io.submit<Boolean> {
            val file = completedFile(sessionId)
            val deleted = !file.exists() || file.delete()
            check(deleted) { "SLEEP_SUMMARY_ACK_FAILED" }
            if (stoppedSummary?.get("sessionId") != sessionId) return@submit false
            stoppedSummary = null
            clearCheckpoint()
            true
        }.get()
        // Only the same session, and only when no stop is running, because stop clears active
        // itself.
        if (completed && active?.id == sessionId && !stoppingSession) {
            active = null; resetLiveUpdates()
        }
    }

    /**
     * Ignored unless the caller is the current listener. A checkpoint is written at once because
     * the process may be killed after going to the background.
     */
    @Synchronized fun onAppBackground(listener: (Map<String, Any?>) -> Unit) {
        if (this.listener !== listener) return
        foreground = false
        resetLiveUpdates()
        if (active != null) {
            noteCaptureEvent("background")
            writeCheckpoint()
            ensureCaptureRunning()
        }
    }

    /**
     * Ignored unless the caller is the current listener; capture is checked even without a
     * session, and ensureCaptureRunning returns early in that case.
     */
    @Synchronized fun onAppForeground(listener: (Map<String, Any?>) -> Unit) {
        if (this.listener !== listener) return
        foreground = true
        resetLiveUpdates()
        if (active != null) noteCaptureEvent("foreground")
        ensureCaptureRunning()
    }

    /**
     * Answers only when no session runs. A stored 0 (no alarm) or a past time gives null.
     */
    fun pendingWakeAlarm(): String? {
        if (active != null) return null
        val alarmAtMs = alarmPreferences().getLong(PENDING_ALARM_KEY, 0)
        return alarmAtMs.takeIf { it > System.currentTimeMillis() }?.let(::iso8601)
    }

    /**
     * Does nothing during a session, so the running session's alarm is never cancelled here.
     */
    fun cancelPendingWakeAlarm() {
        if (active == null) cancelAlarm()
    }

    /**
     * Below Android S no exact-alarm permission check exists, so the answer is true.
     */
    fun canScheduleExactAlarms(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager().canScheduleExactAlarms()

    /**
     * Each check falls back to false when the service is missing or the call throws;
     * isBackgroundRestricted exists only from Android P.
     */
    fun powerState(): Map<String, Any?> {
        val powerManager = context.getSystemService(Context.POWER_SERVICE)
            as? PowerManager
        val ignoring = runCatching {
            powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true
        }.getOrDefault(false)
        val restricted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching {
                val activityManager = context.getSystemService(
                    Context.ACTIVITY_SERVICE
                ) as? ActivityManager
                activityManager?.isBackgroundRestricted == true
            }.getOrDefault(false)
        } else {
            false
        }
        return mapOf(
            "ignoringBatteryOptimizations" to ignoring,
            "backgroundRestricted" to restricted,
            "manufacturer" to (Build.MANUFACTURER ?: "").lowercase()
        )
    }

    /**
     * Listener exceptions are swallowed, so a failing listener cannot break start, stop or live
     * publishing.
     */
    private fun emit(payload: Map<String, Any?>) {
        if (!foreground) return
        runCatching { listener?.invoke(payload) }
    }

    /**
     * resetAnalysis is true only for the first capture of a session; restarts keep what the
     * analyzers have collected.
     */
    private fun startCapture(resetAnalysis: Boolean = true) {
        val sessionAnalyzer = analyzer
        val sessionShadow = shadow
        val sessionCaptureHealth = captureHealth
        val sessionHighlights = highlightAudio
        val shouldResetAudioWindow = resetAudioWindow
        val pendingSampleRate = AtomicInteger(0)
        if (resetAnalysis) {
            sessionAnalyzer.reset(16_000.0)
            sessionShadow?.reset(16_000.0)
        }
        // On failure the retry waits min(60 s, 1 s shl min(6, streak)), with the streak read
        // before incrementing: 0 gives 1 s, 3 gives 8 s, and 6 or more gives 64 s, capped at 60 s.
        microphone = MicrophoneCapture(
            context = context,
            onSamples = samples@{ samples, frameCount, sampleRate, isSilent, isCurrent ->
                sessionCaptureHealth.received(frameCount, sampleRate)
                // The read before the write avoids an atomic store on every frame.
                if (failureStreak.get() != 0) failureStreak.set(0)
                // Silent frames, frames from a replaced capture, and frames when the gate gives no
                // token are only counted as excluded.
                val token = if (isSilent || !isCurrent()) null else sleepAudioGate.token()
                if (token == null) {
                    sessionCaptureHealth.excluded()
                    return@samples
                }
                // isCurrent is checked again inside consume because the capture may be replaced
                // before the work runs.
                sleepAudioGate.consume(token) {
                    if (!isCurrent()) return@consume
                    // The sample rate of a (re)started capture is handed once to both analyzers,
                    // and then set back to zero.
                    val resumedRate = pendingSampleRate.getAndSet(0)
                    if (resumedRate > 0) {
                        sessionAnalyzer.resumeCapture(resumedRate.toDouble())
                        sessionShadow?.resumeCapture(resumedRate.toDouble())
                    }
                    // Set after an alarm pause, a silencing change or a capture (re)start. The
                    // partial window is discarded so analysis never joins audio across the break.
                    if (shouldResetAudioWindow.getAndSet(false) || resumedRate > 0) {
                        sessionAnalyzer.discardAudioWindow()
                        sessionShadow?.discardAudioWindow()
                        sessionHighlights?.discardBufferedAudio()
                    }
                    sessionCaptureHealth.analyzed(frameCount, sampleRate)
                    sessionHighlights?.ingest(samples, frameCount, sampleRate)
                    // While the shadow's primary analysis runs, clips come from the shadow's
                    // closed events instead of the analyzer's.
                    val shadowOwnsClips = sessionShadow?.primaryRunning == true
                    val events = sessionAnalyzer.ingest(samples, frameCount)
                    if (events.isNotEmpty()) {
                        if (!shadowOwnsClips) {
                            sessionHighlights?.capture(
                                closedEvents = events,
                                currentEvents = sessionAnalyzer.snapshot().events
                            )
                        }
                        // Without the shadow path, a publish is requested only when the analyzer
                        // closed events; with it, every consumed frame batch requests one.
                        schedulePublish()
                    }
                    sessionShadow?.ingest(samples, frameCount)
                    if (shadowOwnsClips && sessionShadow != null) {
                        val shadowEvents = sessionShadow.takeClosedEvents()
                        if (shadowEvents.isNotEmpty()) {
                            sessionHighlights?.capture(
                                closedEvents = shadowEvents,
                                currentEvents = sessionShadow.currentEvents()
                            )
                        }
                        schedulePublish()
                    }
                }
            },
            onReady = { pendingSampleRate.set(it) },
            onFailure = {
                sessionShadow?.noteCaptureEvent("mic_failure")
                captureHealth.failedRestart()
                writeCheckpoint()
                refreshRecordingNotification()
                val delay = minOf(
                    MAX_RETRY_DELAY_MS,
                    1_000L shl minOf(6, failureStreak.getAndIncrement())
                )
                main.postDelayed({ ensureCaptureRunning() }, delay)
            },
            onSilencedChanged = { isSilenced ->
                sessionShadow?.noteCaptureEvent(if (isSilenced) "silenced" else "unsilenced")
                shouldResetAudioWindow.set(true)
                writeCheckpoint()
                refreshRecordingNotification()
                if (!isSilenced) ensureCaptureRunning()
            }
        )
        // A failed start is recorded, the microphone is dropped and motion capture is never
        // started.
        captureHealth.attemptedRestart()
        if (microphone?.start() != true) {
            captureHealth.failedRestart()
            microphone = null
            throw RecordingFailedException(null)
        }
        // Motion samples go to both analyzers; only a non-null result from the analyzer requests a
        // publish.
        val motionCapture = MotionCapture(context) { acceleration ->
            if (sessionAnalyzer.ingestAcceleration(acceleration) != null) schedulePublish()
            sessionShadow?.ingestAcceleration(acceleration)
        }
        motionCapture.start()
        motion = motionCapture
    }

    /**
     * The player is stopped only if it already exists, so no player is created just to stop it.
     */
    fun pauseAudioForAlarm() {
        if (soundscapePlayer.isInitialized()) {
            this.soundscape.stop()
        }
        noteCaptureEvent("alarm")
        sleepAudioGate.pause()
        // Audio after the alarm starts a new analysis window.
        resetAudioWindow.set(true)
        refreshRecordingNotification()
    }

    fun resumeAudioAfterAlarm() {
        sleepAudioGate.resume()
    }

    /**
     * Recorded like a failed restart, and a checkpoint keeps the diagnostics if the process dies.
     */
    fun foregroundServiceFailed() {
        shadow?.noteCaptureEvent("service_failed")
        captureHealth.failedRestart()
        writeCheckpoint()
    }

    /**
     * The shadow records capture events only while a session is active.
     */
    private fun noteCaptureEvent(reason: String) {
        if (active != null) shadow?.noteCaptureEvent(reason)
    }

    /**
     * Live publishing is switched off before the sensors are stopped.
     */
    private fun stopCapture() {
        liveUpdates.reset(false)
        motion?.stop()
        motion = null
        microphone?.stop()
        microphone = null
    }

    /**
     * Runs on the work executor and ignores the completion. A missing microphone gets a full
     * capture start that keeps analysis; a stopped or stalled one gets restarted, noted as
     * stall_restart or mic_restart.
     */
    private fun ensureCaptureRunning() {
        run(operation = {
            active ?: return@run
            if (stoppingSession || stoppedSummary != null) return@run
            val currentMicrophone = microphone
            try {
                if (currentMicrophone == null) {
                    noteCaptureEvent("capture_start")
                    startCapture(resetAnalysis = false)
                } else if (!currentMicrophone.isRunning() || captureHealth.isStalled()) {
                    noteCaptureEvent(
                        if (currentMicrophone.isRunning()) "stall_restart" else "mic_restart"
                    )
                    captureHealth.attemptedRestart()
                    if (!currentMicrophone.start()) captureHealth.failedRestart()
                }
            } catch (_: Exception) {
                noteCaptureEvent("restart_failed")
                captureHealth.failedRestart()
            }
            refreshRecordingNotification()
        }) {}
    }

    /**
     * No ticket means nothing is scheduled. After the delay the ticket must still be current, the
     * payload is built off the main thread, and consume is checked under the object lock so that a
     * reset in between drops the payload.
     */
    private fun schedulePublish() {
        val ticket = liveUpdates.request() ?: return
        main.postDelayed({
            if (!liveUpdates.isCurrent(ticket)) return@postDelayed
            run(operation = { sessionPayload(status = "recording") }) { result ->
                main.post {
                    // this is the controller object, so this shares the monitor of the
                    // @Synchronized listener methods.
                    synchronized(this) {
                        if (!liveUpdates.consume(ticket)) return@post
                        result.getOrNull()?.let(::emit)
                    }
                }
            }
        }, PUBLISH_DELAY_MS)
    }

    /**
     * Returns an empty map without a session. When the shadow has a live v2 view, its counts and
     * sleep time replace the analyzer's, and asleepAt is removed if v2 has none.
     */
    private fun sessionPayload(status: String): Map<String, Any> {
        val session = active ?: return emptyMap()
        val snapshot = analyzer.liveState()
        val bounds = sleepBounds(
            startedAtMs = session.startedAtMs,
            endedAtMs = sessionNowMs(session),
            asleepAtMs = snapshot.asleepAtMs,
            lastActiveAtMs = snapshot.lastActiveAtMs,
            gaps = snapshot.gaps
        )
        val payload = mutableMapOf<String, Any>(
            "id" to session.id,
            "startedAt" to iso8601(session.startedAtMs),
            "status" to status,
            "captureMode" to session.captureMode,
            "eventCounts" to snapshot.counts,
            "sleepMs" to bounds.sleepMs
        )
        snapshot.asleepAtMs?.let { payload["asleepAt"] = iso8601(it) }
        session.alarmAtMs?.let { payload["alarmAt"] = iso8601(it) }

        shadow?.let { sessionShadow ->
            payload["shadowV2"] = true
            sessionShadow.liveView(session.startedAtMs, sessionNowMs(session))?.let { primary ->
                payload["analysis"] = "v2"
                payload["eventCounts"] = primary.counts
                payload["sleepMs"] = primary.sleepMs
                primary.asleepAtMs?.let { payload["asleepAt"] = iso8601(it) }
                    ?: payload.remove("asleepAt")
            }
        }
        return payload
    }

    /**
     * Shared by stop and by checkpoints, so a recovered checkpoint has the same fields as a
     * finished night.
     */
    private fun summaryPayload(
        session: ActiveSession,
        endedAtMs: Long,
        snapshot: SleepAnalyzer.Snapshot,
        primary: SleepShadowAnalysis.PrimaryNight?
    ): Map<String, Any?> {
        val bounds = sleepBounds(
            startedAtMs = session.startedAtMs,
            endedAtMs = endedAtMs,
            asleepAtMs = snapshot.asleepAtMs,
            lastActiveAtMs = snapshot.lastActiveAtMs,
            gaps = snapshot.gaps
        )
        val summary = mutableMapOf<String, Any?>(
            "sessionId" to session.id,
            "startedAt" to iso8601(session.startedAtMs),
            "endedAt" to iso8601(endedAtMs),
            "durationMs" to (endedAtMs - session.startedAtMs).toInt(),
            "sleepMs" to bounds.sleepMs,
            "unobservedMs" to bounds.unobservedMs,
            "asleepAt" to iso8601(bounds.asleepMs),
            "awakeAt" to iso8601(bounds.awakeMs),
            "captureMode" to session.captureMode,
            "eventCounts" to snapshot.counts,
            "events" to snapshot.events.map(::eventPayload)
        )
        snapshot.quietRatio?.let { summary["quietRatio"] = it }
        summary["snoreMs"] = snapshot.snoreMs
        summary["captureDiagnostics"] = captureHealth.payload()
        summary["snoreEvidence"] = snapshot.snoreEvidence
        // shadowDiff appears only with a shadow and a non-null diff.
        shadow?.diffPayload(
            v1 = snapshot,
            v1AsleepMs = bounds.asleepMs,
            v1AwakeMs = bounds.awakeMs,
            v1SleepMs = bounds.sleepMs,
            v1UnobservedMs = bounds.unobservedMs,
            startedAtMs = session.startedAtMs,
            endedAtMs = endedAtMs
        )?.let { summary["shadowDiff"] = it }

        // A v2 night is merged in by SleepEngineV2.apply; without one, the fallback reason is
        // recorded and defaults to "v2_missing".
        if (primary != null) {
            val night = primary.night
            if (night != null) {
                SleepEngineV2.apply(night, summary, ::iso8601, ::eventPayload)
            } else {
                summary["analysisFallback"] = primary.fallback ?: "v2_missing"
            }
        }

        val persistedEvents = primary?.night?.let {
            SleepEngineV2.events(it.snapshot, it.sounds, it.asleepMs, it.awakeMs)
        } ?: snapshot.events
        // Soundscape data is added only when the log returns a payload for this night.
        val playback = soundscape.log.payload(
            session.startedAtMs,
            endedAtMs,
            persistedEvents.map { it.kind to it.startedAtMs }
        )
        if (playback != null) summary["soundscape"] = playback
        return summary
    }

    private data class SleepBounds(
        val asleepMs: Long,
        val awakeMs: Long,
        val sleepMs: Int,
        val unobservedMs: Int
    )

    /**
     * Example: a 480 min night with no asleepAt gets asleep = start + 10 min; a last activity at
     * 478 min is after that and within 5 min of the end, so awake = 478 min; a gap from 100 to 130
     * min gives sleepMs = 478 − 10 − 30 = 438 min.
     */
    private fun sleepBounds(
        startedAtMs: Long,
        endedAtMs: Long,
        asleepAtMs: Long?,
        lastActiveAtMs: Long?,
        gaps: List<SleepAnalyzer.Gap>
    ): SleepBounds {
        val nightMs = endedAtMs - startedAtMs
        /**
         * Nights shorter than 20 min with no detected sleep onset count from the start.
         */
        val asleepMs = asleepAtMs ?: if (nightMs >= 20 * MINUTE_MS) {
            startedAtMs + 10 * MINUTE_MS
        } else {
            startedAtMs
        }
        /**
         * The last activity counts as waking only if it follows sleep onset and lies within 5 min
         * of the end; otherwise the end of the session is used.
         */
        val awakeMs = lastActiveAtMs?.takeIf {
            it > asleepMs && endedAtMs - it < 5 * MINUTE_MS
        } ?: endedAtMs
        /**
         * Each gap is clipped to the asleep–awake range; gaps outside it add 0.
         */
        val unobservedMs = gaps.sumOf { gap ->
            (minOf(gap.endMs, awakeMs) - maxOf(gap.startMs, asleepMs)).coerceAtLeast(0L)
        }
        return SleepBounds(
            asleepMs = asleepMs,
            awakeMs = awakeMs,
            sleepMs = (awakeMs - asleepMs - unobservedMs).coerceAtLeast(0).toInt(),
            unobservedMs = unobservedMs.toInt()
        )
    }

    /**
     * Rebuilds the clock start gave the analyzer and reads it once, so these times match the
     * analyzer's event times.
     */
    private fun sessionNowMs(session: ActiveSession): Long =
        SleepAnalyzer.sessionClock(
            session.startedAtMs,
            session.startedElapsedMs
        ) { SystemClock.elapsedRealtime() }()

    /**
     * duringSoundscape is true when the event began during soundscape playback, otherwise null;
     * audioClipId comes from the current session's highlight recorder.
     */
    internal fun eventPayload(event: SleepDetectedEvent): Map<String, Any?> =
        mapOf(
            "kind" to event.kind,
            "startedAt" to iso8601(event.startedAtMs),
            "durationMs" to event.durationMs,
            "confidence" to event.confidence,
            "audioClipId" to highlightAudio?.clipId(event),
            "duringSoundscape" to true.takeIf {
                soundscape.log.contains(event.startedAtMs)
            }
        )

    /**
     * Stops everything, then deletes files on the io thread and throws if any path remains. active
     * is nulled first, so checkpoint writes still queued find no session and write nothing.
     */
    fun deletePrivateSleepData() {
        main.removeCallbacks(checkpointTick)
        soundscape.reset()
        stopCapture()
        active = null
        stoppedSummary = null
        resetLiveUpdates()
        cancelAlarm()
        SleepRecordingService.stop(context)
        io.submit {
            sleepAudioGate.drain()
            val stagedWavs = context.cacheDir.listFiles()
                .orEmpty()
                .filter { it.name.startsWith("torsarix-highlight-") }
            val paths = stagedWavs + listOf(
                checkpointFile(),
                File(checkpointFile().path + ".tmp"),
                completedDirectory(),
                File(context.noBackupFilesDir, "torsarix-highlight-audio")
            )
            paths.forEach { path ->
                check(!path.exists() || path.deleteRecursively()) { "SLEEP_DATA_DELETE_FAILED" }
            }
        }.get()
        highlightAudio = null
        shadow?.releaseClassifier()
        shadow = null
    }

    /**
     * Refused while stopping or processing, and once the alarm time has passed. A negative offset
     * becomes 0, and the offset must be less than the plan's duration.
     */
    fun startSoundscape(body: Map<String, Any?>) {
        val session = active ?: throw NoActiveSessionException()
        if (stoppingSession || stoppedSummary != null) throw NoActiveSessionException()
        val alarmAtMs = session.alarmAtMs
        if (alarmAtMs != null && alarmAtMs <= System.currentTimeMillis()) {
            throw SoundscapeFailedException(null)
        }
        val plan = SoundscapePlan.parse(body) ?: throw InvalidSoundscapeException()
        val offsetMs = (body["offsetMs"] as? Number)?.toLong()?.coerceAtLeast(0L) ?: 0L
        if (offsetMs >= plan.durationMs) throw InvalidSoundscapeException()
        try {
            // The player takes session time from the same clock as the analyzer.
            soundscape.start(plan, offsetMs, body["tag"] as? String) {
                sessionNowMs(session)
            }
        } catch (error: Exception) {
            throw SoundscapeFailedException(error)
        }
    }

    fun stopSoundscape() = soundscape.stop()
    fun soundscapeState(): Map<String, Any?>? = soundscape.state()

    /**
     * The active session's clips are always kept, whatever list is passed.
     */
    fun pruneHighlightAudio(sessionIds: List<String>) {
        HighlightAudio.prune(context, sessionIds, activeId = active?.id)
    }

    private fun checkpointFile() = File(context.filesDir, "torsarix-checkpoint.json")
    private fun completedDirectory() = File(context.filesDir, "torsarix-pending-nights")

    /**
     * Accepts only a canonical UUID string, in any letter case, so the name always stays inside
     * the directory; anything else throws IllegalArgumentException.
     */
    private fun completedFile(sessionId: String): File {
        require(UUID.fromString(sessionId).toString().equals(sessionId, ignoreCase = true))
        return File(completedDirectory(), "$sessionId.json")
    }

    /**
     * Written to a .tmp file and then renamed. A failed directory creation or rename throws, which
     * the io callers pass on.
     */
    private fun saveCompletedSummary(summary: Map<String, Any?>) {
        val sessionId = summary["sessionId"] as String
        val file = completedFile(sessionId)
        val directory = checkNotNull(file.parentFile)
        if (!directory.isDirectory) check(directory.mkdirs())
        val temporary = File(file.parentFile, "${file.name}.tmp")
        temporary.writeText(JSONObject(summary).toString())
        check(temporary.renameTo(file)) { "SLEEP_SUMMARY_SAVE_FAILED" }
    }

    /**
     * Files are tried in name order, that is by session id; unreadable ones are skipped and left
     * in place.
     */
    private fun pendingSummary(): Map<String, Any?>? {
        completedDirectory().listFiles()
            ?.filter { it.extension == "json" }
            ?.sortedBy { it.name }
            ?.forEach { file ->
                val summary = runCatching { jsonToMap(JSONObject(file.readText())) }.getOrNull()
                if (summary != null) return summary
            }
        return null
    }

    /**
     * Queued on the io thread, so it runs after any pending save or deletion.
     */
    private fun writeCheckpoint() {
        io.execute { writeCheckpointNow() }
    }

    /**
     * Skipped while stopping or processing, so a checkpoint never overwrites the state stop is
     * saving. The .tmp file is deleted if the rename fails.
     */
    private fun writeCheckpointNow() {
        if (stoppingSession || stoppedSummary != null) return
        val session = active ?: return
        val snapshot = analyzer.snapshot()
        val endedAtMs = sessionNowMs(session)
        val payload = summaryPayload(
            session = session,
            endedAtMs = endedAtMs,
            snapshot = snapshot,
            primary = shadow?.primaryNight(session.startedAtMs, endedAtMs)
        ).toMutableMap()
        payload["inProgress"] = true
        try {
            val file = checkpointFile()
            val temporary = File(file.parentFile, "${file.name}.tmp")
            temporary.writeText(JSONObject(payload).toString())
            if (!temporary.renameTo(file)) temporary.delete()
        } catch (_: Exception) {
            // Checkpoint write failures are ignored.
        }
    }

    /**
     * Runs on the io thread. An unsaved summary takes priority. A missing or unreadable checkpoint
     * returns null and is left in place; otherwise the checkpoint becomes a completed summary
     * marked recovered.
     */
    private fun loadCheckpoint(): Map<String, Any?>? {
        stoppedSummary?.let { summary ->
            saveCompletedSummary(summary)
            stoppedSummary = null
            clearCheckpoint()
            return summary
        }
        val file = checkpointFile()
        val recovered = try {
            if (!file.exists()) return null
            jsonToMap(JSONObject(file.readText())).toMutableMap()
        } catch (_: Exception) {
            return null
        }
        recovered.remove("inProgress")
        recovered.putIfAbsent("sleepMs", recovered["durationMs"])
        recovered["recovered"] = true
        val startedAtMs = (recovered["startedAt"] as? String)?.let(::parseISO)
        val exit = startedAtMs?.let(::exitSince)
        (recovered["captureDiagnostics"] as? Map<*, *>)?.let { diagnostics ->
            val power = powerState()
            val powerName = SleepProcessExit.powerName(
                ignoring = power["ignoringBatteryOptimizations"] == true,
                restricted = power["backgroundRestricted"] == true
            )
            // Keys become strings; exit diagnostics and exitPower are merged in, and later maps
            // win on equal keys.
            recovered["captureDiagnostics"] = diagnostics
                .mapKeys { it.key.toString() } + (exit?.diagnostics() ?: emptyMap()) +
                mapOf("exitPower" to powerName)
        }

        val sessionId = recovered["sessionId"] as? String
        val storedEvents = (recovered["events"] as? List<*>)?.filterIsInstance<Map<*, *>>()
        if (sessionId != null && storedEvents != null) {
            // Events missing a field are left out of the clip rebuild but stay in the stored list.
            val events = storedEvents.mapNotNull { event ->
                val kind = event["kind"] as? String ?: return@mapNotNull null
                val eventStartedAtMs = (event["startedAt"] as? String)
                    ?.let(::parseISO) ?: return@mapNotNull null
                val durationMs = (event["durationMs"] as? Number)
                    ?.toInt() ?: return@mapNotNull null
                val confidence = (event["confidence"] as? Number)
                    ?.toDouble() ?: return@mapNotNull null
                SleepDetectedEvent(kind, eventStartedAtMs, durationMs, confidence)
            }
            // Finishes clip capture for the recovered events, forcing the tail clip.
            HighlightAudio(context, sessionId).capture(
                closedEvents = emptyList(),
                currentEvents = events,
                forceTail = true
            )
            // Clip ids whose file is missing are removed, so the summary names only clips that
            // exist.
            recovered["events"] = storedEvents.map { source ->
                val event = source.mapKeys { it.key.toString() }.toMutableMap()
                val clipId = event["audioClipId"] as? String
                val clip = clipId?.let { HighlightAudio.file(context, it) }
                if (clipId != null && (clip == null || !clip.isFile)) event.remove("audioClipId")
                event
            }
        }

        // Saving before clearing means a failure leaves the checkpoint for the next recovery.
        saveCompletedSummary(recovered)
        clearCheckpoint()
        return recovered
    }

    private fun clearCheckpoint() {
        checkpointFile().delete()
    }

    /**
     * Exit reasons exist from Android R. A pid and limit of 0 ask for every recorded exit of this
     * package; SleepProcessExit.first picks one relative to the session start.
     */
    private fun exitSince(startedAtMs: Long): SleepProcessExit? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE)
            as? ActivityManager ?: return null
        return runCatching {
            activityManager.getHistoricalProcessExitReasons(context.packageName, 0, 0)
        }.getOrNull()?.map {
            SleepProcessExit(it.timestamp, it.reason, it.status, it.importance)
        }?.let { SleepProcessExit.first(it, startedAtMs) }
    }

    /**
     * Uses an alarm clock when exact alarms are allowed, otherwise an inexact wakeup; a
     * SecurityException falls back to the inexact one. The main-thread runnable and the stored
     * time let the app show the alarm while alive and report it later.
     */
    private fun scheduleAlarm(alarmAtMs: Long) {
        cancelAlarm()
        val alarmIntent = alarmIntent(alarmAtMs)
        try {
            if (canScheduleExactAlarms()) {
                alarmManager().setAlarmClock(
                    AlarmManager.AlarmClockInfo(alarmAtMs, alarmShowIntent()),
                    alarmIntent
                )
            } else {
                alarmManager().setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    alarmAtMs,
                    alarmIntent
                )
            }
        } catch (error: Exception) {
            if (error !is SecurityException) {
                throw AlarmSchedulingFailedException(error)
            }
            try {
                alarmManager().setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    alarmAtMs,
                    alarmIntent
                )
            } catch (fallbackError: Exception) {
                throw AlarmSchedulingFailedException(fallbackError)
            }
        }
        val tick = Runnable { SleepNotifications.showAlarm(context, alarmAtMs) }
        alarmTick = tick
        main.postDelayed(tick, (alarmAtMs - System.currentTimeMillis()).coerceAtLeast(0))
        alarmPreferences().edit().putLong(PENDING_ALARM_KEY, alarmAtMs).apply()
    }

    /**
     * alarmIntent(0) matches the scheduled intent because PendingIntent identity ignores extras;
     * same request code and receiver.
     */
    private fun cancelAlarm() {
        alarmTick?.let(main::removeCallbacks)
        alarmTick = null
        alarmManager().cancel(alarmIntent(0))
        SleepNotifications.cancelAlarm(context)
        alarmPreferences().edit().remove(PENDING_ALARM_KEY).apply()
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the triggerAt extra of an existing matching intent.
     */
    private fun alarmIntent(triggerAt: Long): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, SleepAlarmReceiver::class.java)
                .putExtra(SleepAlarmReceiver.EXTRA_TRIGGER_AT, triggerAt),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /**
     * Opens the app's launcher activity from the system alarm UI; null when there is none, which
     * setAlarmClock accepts.
     */
    private fun alarmShowIntent(): PendingIntent? {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: return null
        return PendingIntent.getActivity(
            context,
            1,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun alarmManager() = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Private preferences holding only the pending alarm time, so pendingWakeAlarm works after the
     * process restarts.
     */
    private fun alarmPreferences() =
        context.getSharedPreferences("torsarix-sleep-engine", Context.MODE_PRIVATE)

    private const val PENDING_ALARM_KEY = "pendingWakeAlarmAt"
}
