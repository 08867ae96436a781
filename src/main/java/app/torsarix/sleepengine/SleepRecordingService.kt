package app.torsarix.sleepengine

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Foreground service of a recording, showing the recording notification. If going to the
 * foreground fails, the controller is told and the service stops itself.
 */
class SleepRecordingService : Service() {
  companion object {
    private const val EXTRA_STARTED_AT = "startedAt"

    fun start(context: Context, startedAtMs: Long) {
      context.startForegroundService(Intent(context, SleepRecordingService::class.java).putExtra(EXTRA_STARTED_AT, startedAtMs))
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, SleepRecordingService::class.java))
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    SleepSessionController.attach(this)
    // The session becomes active only after this service was started, so until then the
    // notification is timed from the start time passed in.
    val state = SleepSessionController.recordingNotificationState()
      ?: RecordingNotificationState(intent?.getLongExtra(EXTRA_STARTED_AT, 0L) ?: System.currentTimeMillis(), true)
    val notification = SleepNotifications.recording(this, state)
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(SleepNotifications.RECORDING_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
      } else {
        startForeground(SleepNotifications.RECORDING_ID, notification)
      }
    } catch (error: Exception) {
      SleepSessionController.foregroundServiceFailed()
      stopSelf()
    }
    return START_NOT_STICKY
  }
}
