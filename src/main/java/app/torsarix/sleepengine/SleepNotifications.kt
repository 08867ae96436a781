package app.torsarix.sleepengine

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * The recording notification, which SleepRecordingService keeps in the foreground, and the wake
 * alarm notification with its Stop action, each on its own channel.
 */
internal object SleepNotifications {
    const val RECORDING_ID = 7101
    private const val ALARM_ID = 7102
    private const val TRACKING_CHANNEL = "torsarix-tracking"
    private const val ALARM_CHANNEL = "torsarix-alarm"
    /**
     * Stop's own action keeps its PendingIntent apart from the alarm's, which has the same
     * receiver and request code and would only show the alarm again.
     */
    const val ACTION_STOP_ALARM = "app.torsarix.sleepengine.STOP_ALARM"

    /**
     * Says the session is listening or paused, timed from the session start.
     */
    fun recording(context: Context, state: RecordingNotificationState): Notification =
        builder(context, TRACKING_CHANNEL)
            .setContentText(
                context.getString(
                    if (state.isListening) R.string.torsarix_recording_message else R.string.torsarix_recording_paused
                )
            )
            .setWhen(state.startedAtMs)
            .setShowWhen(true)
            .setUsesChronometer(true)
            .setOngoing(true)
            .build()

    fun updateRecording(context: Context, state: RecordingNotificationState) {
        manager(context).notify(RECORDING_ID, recording(context, state))
    }

    /**
     * Shows the wake message with a Stop action, and pauses the session's audio analysis while the
     * alarm is up.
     */
    fun showAlarm(context: Context, alarmAtMs: Long) {
        val stop = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, SleepAlarmReceiver::class.java).setAction(ACTION_STOP_ALARM),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarm = builder(context, ALARM_CHANNEL)
            .setContentText(context.getString(R.string.torsarix_wake_message))
            .setWhen(alarmAtMs)
            .setShowWhen(true)
            .setCategory(Notification.CATEGORY_ALARM)
            .addAction(Notification.Action.Builder(null, context.getString(R.string.torsarix_alarm_stop), stop).build())
            .build()
        manager(context).notify(ALARM_ID, alarm)
        SleepSessionController.pauseAudioForAlarm()
    }

    /**
     * Stop: dismisses the alarm and resumes the session's audio analysis.
     */
    fun stopAlarm(context: Context) {
        cancelAlarm(context)
        SleepSessionController.resumeAudioAfterAlarm()
    }

    fun cancelAlarm(context: Context) {
        manager(context).cancel(ALARM_ID)
    }

    private fun builder(context: Context, channel: String): Notification.Builder {
        manager(context).createNotificationChannels(
            listOf(
                NotificationChannel(
                    TRACKING_CHANNEL,
                    context.getString(R.string.torsarix_tracking_channel),
                    NotificationManager.IMPORTANCE_LOW
                ),
                NotificationChannel(
                    ALARM_CHANNEL,
                    context.getString(R.string.torsarix_alarm_channel),
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
        )
        return Notification.Builder(context, channel).setSmallIcon(R.drawable.torsarix_sleep_notification)
    }

    private fun manager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
